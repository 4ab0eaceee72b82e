package com.briretia.commonbiz.network

/**
 * Answer of api/login/default-type; defaultType is "SMS_OTP" or "SECURE_PASSCODE".
 */
data class LoginTypeResponse(
    val defaultType: String? = null,
    val usePaymentPassword: Boolean? = null,
    val otpChannels: List<OTPChannel>? = null
)
