package com.briretia.commonbiz.network

/** The merchant brands a keyword search found, how many, and the ranking model that ordered them. */
data class SearchMerchantBrandResult(
    val merchantBrands: List<MerchantBrand>? = null,
    val total: Int? = null,
    val modelExtras: ModelExtras? = null
)
