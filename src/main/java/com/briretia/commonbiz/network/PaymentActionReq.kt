/*
 * A request that carries a single action string, null by default.
 */
package com.briretia.commonbiz.network

data class PaymentActionReq(
    val action: String? = null
)
