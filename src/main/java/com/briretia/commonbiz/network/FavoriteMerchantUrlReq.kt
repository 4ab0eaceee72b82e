package com.briretia.commonbiz.network

/**
 * action is "SAVE" or "REMOVE".
 */
data class FavoriteMerchantUrlReq(
    val merchantBrandId: String? = null,
    val title: String? = null,
    val url: String? = null,
    val action: String? = null,
    val imageUrl: String? = null
)
