package com.briretia.commonbiz.network

/** A group of the merchant brands the user visited. */
data class HistoryGroup(
    val merchantBrands: List<MerchantBrand>? = null
)
