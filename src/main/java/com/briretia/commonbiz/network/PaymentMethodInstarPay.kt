package com.briretia.commonbiz.network

import java.io.Serializable

/** A payment-method sheet row for an InstaPay bank transfer; [usable] says whether it can be picked now. */
data class PaymentMethodInstarPay(val usable: Boolean = true) : Serializable
