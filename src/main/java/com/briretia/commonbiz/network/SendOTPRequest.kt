package com.briretia.commonbiz.network

/**
 * Body of api/otp/send: the full phone number and the channel ("SMS", "WA" for WhatsApp) the code goes
 * through.
 */
data class SendOTPRequest(
    val phoneNumber: String,
    val channel: String?,
    val scenario: String = "LOGIN"
)
