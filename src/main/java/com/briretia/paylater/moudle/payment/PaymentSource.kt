package com.briretia.paylater.moudle.payment

/** Where a payment was started from (a deep link's "PaymentSource"), sent with the payment-intent check. */
enum class PaymentSource {
    QR,
    DEEPLINK,
    MERCHANT
}
