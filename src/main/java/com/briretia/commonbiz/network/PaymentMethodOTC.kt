package com.briretia.commonbiz.network

import java.io.Serializable

/** A payment-method sheet row for an over-the-counter payment channel (pay in cash at a partner outlet); [usable] says whether it can be picked now. */
data class PaymentMethodOTC(val usable: Boolean = true) : Serializable
