package com.briretia.commonbiz.network

import java.io.Serializable

/** A bank a payment method can be linked at: its code ([supportedBrand]) and the name shown. */
data class PaymentMethodSupportedSchemes(
    val supportedBrand: String? = null,
    val name: String? = null
) : Serializable
