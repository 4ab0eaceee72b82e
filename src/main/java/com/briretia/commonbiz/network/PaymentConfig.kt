package com.briretia.commonbiz.network

import java.io.Serializable

/** The payment methods the backend offers a user ([paymentMethodInfo], one entry a type). */
data class PaymentConfig(
    val paymentMethodInfo: List<PaymentMethodConfigInfo> = emptyList()
) : Serializable
