package com.briretia.commonbiz.network

import java.io.Serializable

/**
 * The user's payment methods (cards, accounts) that a purchase can be paid with, and the method
 * types the backend offers to add ([paymentMethodInfo], one entry a type).
 */
data class PaymentConfig(
    val paymentAssets: List<PaymentAsset>? = null,
    val paymentMethodInfo: List<PaymentMethodConfigInfo> = emptyList(),
) : Serializable {
    /** Whether the user has a payment method; with [usableOnly], one that can be used now. */
    fun hasUsablePaymentMethod(usableOnly: Boolean): Boolean =
        paymentAssets.orEmpty().any { !usableOnly || it.isUsable }

    /** Whether the user has no payment method at all. */
    fun hasNoPaymentMethod(): Boolean = paymentAssets.isNullOrEmpty()

    /** The payment method types of [paymentMethodInfo], in order. */
    fun paymentMethodLinkedArray(): List<String> = paymentMethodInfo.mapNotNull { it.paymentMethodType }
}
