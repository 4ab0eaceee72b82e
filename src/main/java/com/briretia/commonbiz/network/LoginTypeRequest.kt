package com.briretia.commonbiz.network

class LoginTypeRequest
