/*
 * Wraps the PaymentConfig that a payment-methods call answers with; it is Java-serializable.
 */
package com.briretia.commonbiz.network

import java.io.Serializable

data class PaymentMethodsResp(
    val paymentConfig: PaymentConfig? = null
) : Serializable
