/*
 * Names a payment method by its type and its id; both default to null.
 */
package com.briretia.commonbiz.network

data class PaymentMethodReq(
    val type: String? = null,
    val id: String? = null
)
