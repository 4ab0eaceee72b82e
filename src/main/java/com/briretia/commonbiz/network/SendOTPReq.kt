/*
 * An OTP send request: type, token, captcha type and captcha token, and a Long powNonce.
 */
package com.briretia.commonbiz.network

data class SendOTPReq(
    val type: String? = null,
    val token: String? = null,
    val captchaType: String? = null,
    val captchaToken: String? = null,
    val powNonce: Long? = null
)
