/*
 * Has the same fields as FavoriteMerchantUrlReq except action, and can be serialized.
 */
package com.briretia.commonbiz.network

import java.io.Serializable

data class FavoritePage(
    val merchantBrandId: String? = null,
    val title: String? = null,
    val url: String? = null,
    val imageUrl: String? = null
) : Serializable
