/*
 * Holds a scanned result string and the place the scan came from, both nullable.
 */
package com.briretia.commonbiz.network

data class CardQrReq(
    val result: String? = null,
    val scanFrom: String? = null
)
