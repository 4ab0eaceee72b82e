package com.briretia.commonbiz.network

/**
 * Body of /api/login/v2. [type] says how the user proves who they are ("SMS_OTP",
 * "SECURE_PASSCODE", "DEVICE_BIOMETRICS"), [verificationParams] carries that proof.
 */
data class LoginRequest(
    val type: String,
    val verificationParams: VerificationParams,
    val biometricsStatus: String?,
    val clientId: String,
    val appsFlyerId: String?,
    val deviceId: String,
    val extra: Map<String, Any?>?
)

/** A login with a second factor (device biometrics) is the same request. */
typealias LoginWith2FARequest = LoginRequest

/**
 * The proof of a login: the phone number and its OTP or its secure passcode (hashed), or a signed
 * timestamp.
 */
data class VerificationParams(
    val phoneNumber: String? = null,
    val otp: String? = null,
    val ts: Long? = null,
    val signature: String? = null,
    val passcode: String? = null
)
