/*
 * Enumerates the payment action kinds, with None meaning no action.
 */
package com.briretia.payment.channel.module

enum class PaymentAction {
    None, GetPaymentToken, ThreeDs, RedirectUrl, StartPayment
}
