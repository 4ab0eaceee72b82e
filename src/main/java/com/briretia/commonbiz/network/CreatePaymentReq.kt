/*
 * Holds an amount as a Double, together with its currency and merchant id, all nullable.
 */
package com.briretia.commonbiz.network

data class CreatePaymentReq(
    val amount: Double? = null,
    val currency: String? = null,
    val merchantId: String? = null
)
