package com.briretia.commonbiz.network

import java.io.Serializable

/** A payment-method sheet row for an e-wallet payment; [usable] says whether it can be picked now. */
data class PaymentMethodEWallet(val usable: Boolean = true) : Serializable
