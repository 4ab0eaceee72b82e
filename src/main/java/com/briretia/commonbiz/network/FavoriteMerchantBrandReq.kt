package com.briretia.commonbiz.network

/**
 * action is "ADD" or "REMOVE".
 */
data class FavoriteMerchantBrandReq(
    val merchantBrandId: String? = null,
    val action: String? = null
)
