package com.briretia.commonbiz.network

import java.io.Serializable

data class PaymentAsset(
    val last4: String? = null,
    val isUsable: Boolean? = null
) : Serializable
