package com.briretia.commonbiz.network

data class MerchantInfo(
    val coverUrl: String? = null
)
