package com.briretia.commonbiz.network

class PaymentIntent
