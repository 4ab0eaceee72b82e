/*
 * Carries one nullable cancel-reason string, which is null by default.
 */
package com.briretia.commonbiz.network

data class CancelOrderReq(
    val cancelReason: String? = null
)
