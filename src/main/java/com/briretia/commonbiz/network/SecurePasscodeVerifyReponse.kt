package com.briretia.commonbiz.network

class SecurePasscodeVerifyReponse
