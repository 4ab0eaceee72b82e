package com.briretia.commonbiz.network

import java.io.Serializable

/**
 * One payment method type the backend offers (USER_CARD, EDDA, E_WALLET ...): whether the user
 * can link one ([bindable]) and, for a bank account, the banks it can be linked at.
 */
data class PaymentMethodConfigInfo(
    val paymentMethodType: String? = null,
    val bindable: Boolean = false,
    val supportedSchemes: List<PaymentMethodSupportedSchemes>? = null
) : Serializable
