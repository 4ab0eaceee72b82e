package com.briretia.commonbiz.network

class Payment
