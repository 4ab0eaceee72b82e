/*
 * An entered OTP, together with the token of the flow it belongs to.
 */
package com.briretia.commonbiz.network

data class VerifyOTPReq(
    val otp: String? = null,
    val token: String? = null
)
