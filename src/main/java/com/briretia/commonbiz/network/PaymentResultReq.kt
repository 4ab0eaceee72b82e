/*
 * Sends a display name, a logo URL and storePIUrl for a payment result; each may be null.
 */
package com.briretia.commonbiz.network

data class PaymentResultReq(
    val displayName: String? = null,
    val logoUrl: String? = null,
    val storePIUrl: String? = null
)
