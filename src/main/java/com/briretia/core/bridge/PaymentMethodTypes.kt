package com.briretia.core.bridge

/**
 * The kind of payment method the app offers by default: ZERO means none is set up in the app
 * itself, so screens skip looking up the customer's payment methods.
 */
enum class PaymentMethodTypes {
    ZERO,
}
