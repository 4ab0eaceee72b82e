package com.briretia.commonbiz.network

class LoginWith2FAResponse
