package com.briretia.commonbiz.network

/** A recommended merchant brand in a list. */
data class Recommendation(val merchantBrand: MerchantBrand? = null)
