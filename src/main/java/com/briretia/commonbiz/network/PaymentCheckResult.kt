package com.briretia.commonbiz.network

class PaymentCheckResult
