package com.briretia.commonbiz.network

/**
 * The backend's answer for a created payment: [status] READY (pay with [productId]) or another
 * status with its [message] (the payment cannot go on).
 */
data class PaymentIntent(
    val paymentId: String? = null,
    val status: String? = null,
    val productId: String? = null,
    val paymentMethodType: String? = null,
    val message: String? = null
)
