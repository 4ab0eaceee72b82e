package com.briretia.commonbiz.network

class LoginRequest
