package com.briretia.commonbiz.network

class CreatePaymentResp
