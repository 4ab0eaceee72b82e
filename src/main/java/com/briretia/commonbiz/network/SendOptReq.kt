/*
 * Holds only the token of a send request; it is null by default.
 */
package com.briretia.commonbiz.network

data class SendOptReq(
    val token: String? = null
)
