package com.briretia.commonbiz.network

/** Asks the backend how a created payment goes on: its id, the flow type and where it came from. */
data class PaymentIntentReq(
    val paymentId: String,
    val type: String? = null,
    val source: String? = null
)
