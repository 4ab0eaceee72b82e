package com.briretia.commonbiz.network

class SendOTPRequest
