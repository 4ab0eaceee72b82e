package com.briretia.commonbiz.network

data class MerchantBrand(
    val id: String? = null,
    val actionUrl: String? = null,
    var isFavorite: Boolean? = null,
    val opsCategories: List<String>? = null
)
