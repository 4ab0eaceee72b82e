package com.briretia.paylater.moudle.paymentService

/**
 * How a payment that did not go through is shown ([showError]): a [Failure] as a toast, an
 * [Error] as a dialog with its title and code.
 */
sealed class PaymentResult {
    class Failure(val message: String?) : PaymentResult()
    class Error(val title: String?, val message: String?, val code: String?) : PaymentResult()
}
