package com.briretia.commonbiz.network

data class OTPChannel(
    val type: String? = null
)
