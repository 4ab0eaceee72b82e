/*
 * The payment a page or screen asks to start (by its token), handed to the payment flow.
 */
package paymentintent

import javax.inject.Inject

class PaymentIntent @Inject constructor()
