/*
 * The payment intent a page's bridge starts payments and KYC flows with: the app's one helper for
 * them, PaymentIntentHelper, under the name the bridge imports.
 */
package paymentintent

typealias PaymentIntent = app.card.data.PaymentIntentHelper
