package com.briretia.payment.channel.exception

/** An error the payment SDK reports for a payment channel. */
class PaymentSdkException(msg: String? = null) : Exception(msg)
