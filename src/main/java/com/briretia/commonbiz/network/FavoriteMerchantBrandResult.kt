/*
 * Holds a merchant brand's id, action URL, favourite flag and ops categories, all nullable.
 */
package com.briretia.commonbiz.network

data class FavoriteMerchantBrandResult(
    val id: String? = null,
    val actionUrl: String? = null,
    val isFavorite: Boolean? = null,
    val opsCategories: List<String>? = null
)
