package com.briretia.commonbiz.network

class NDIDCreditApplicationResult
