package com.briretia.payment.channel.base

/**
 * Where a payment web page has got to, in order: a later state replaces an earlier one, never the
 * reverse (see PaymentWebViewClient).
 */
enum class AuthPageStatus {
    Loaded,
    Error,
    CallbackEnded,
}
