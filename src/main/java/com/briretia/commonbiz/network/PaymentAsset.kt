package com.briretia.commonbiz.network

import java.io.Serializable

/**
 * isUsable: payment-method items count as usable unless they say otherwise.
 */
data class PaymentAsset(
    val last4: String? = null,
    val isUsable: Boolean = true
) : Serializable
