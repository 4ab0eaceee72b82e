/*
 * Holds a full URL and its source label, both nullable strings.
 */
package com.briretia.commonbiz.network

data class CheckPaymentReq(
    val fullUrl: String? = null,
    val source: String? = null
)
