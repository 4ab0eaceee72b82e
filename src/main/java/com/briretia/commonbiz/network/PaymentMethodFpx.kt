package com.briretia.commonbiz.network

import java.io.Serializable

/** A payment-method sheet row for an FPX online banking payment; [usable] says whether it can be picked now. */
data class PaymentMethodFpx(val usable: Boolean = true) : Serializable
