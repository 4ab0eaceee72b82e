package com.briretia.commonbiz.network

import java.io.Serializable

/** A payment as api/payment/public returns it for a payment token. */
data class Payment(val paymentId: String? = null) : Serializable
