/*
 * Holds a merchant brand id, a tracking URL and a list of redirect URLs, all nullable.
 */
package com.briretia.commonbiz.network

data class AfMerchantLoadChainReq(
    val merchantBrandId: String? = null,
    val trackingUrl: String? = null,
    val redirectUrls: List<String>? = null
)
