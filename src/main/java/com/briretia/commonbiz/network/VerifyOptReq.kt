/*
 * Sends a token and an otp, the same two fields as VerifyOTPReq in swapped order.
 */
package com.briretia.commonbiz.network

data class VerifyOptReq(
    val token: String? = null,
    val otp: String? = null
)
