package com.briretia.commonbiz.network

class PaymentIntentReq
