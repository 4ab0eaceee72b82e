package com.briretia.commonbiz.network

import java.io.Serializable

data class OnlineMerchantInfo(
    val id: String? = null,
    val afMerchantPlatform: String? = null,
    val totalPromoCount: Int = 0
) : Serializable
