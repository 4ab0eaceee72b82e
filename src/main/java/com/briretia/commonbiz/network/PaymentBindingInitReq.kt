/*
 * Starts linking a payment method: scenario, method type, channel and free-form extra info.
 */
package com.briretia.commonbiz.network

data class PaymentBindingInitReq(
    val scenario: String? = null,
    val paymentMethodType: String? = null,
    val channel: String? = null,
    val extraInfo: Map<String, Any?>? = null
)
