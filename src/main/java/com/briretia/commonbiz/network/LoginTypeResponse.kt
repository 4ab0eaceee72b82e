package com.briretia.commonbiz.network

class LoginTypeResponse
