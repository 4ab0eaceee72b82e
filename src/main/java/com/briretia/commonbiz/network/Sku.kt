package com.briretia.commonbiz.network

data class Sku(
    val id: String? = null,
    val name: String? = null,
    val price: String? = null,
    /** Shown with an "Updated" label until the user has seen it. */
    val updated: Boolean? = null,
    val merchantBrandId: String? = null,
    val actionUrl: String? = null,
    val version: String? = null,
    val extra: String? = null,
    val tab: String? = null,
    val sortType: String? = null
)
