package com.briretia.commonbiz.network

import java.io.Serializable

/**
 * A payment-method sheet row that adds a method of the type [config] describes (its page lists
 * the banks it can be linked at); [usable] says whether it can be picked now.
 */
data class PaymentMethodAdd(val config: PaymentMethodConfigInfo, val usable: Boolean = true) : Serializable
