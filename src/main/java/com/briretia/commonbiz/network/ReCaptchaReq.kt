/*
 * Carries one reCAPTCHA token to the backend; it is null by default.
 */
package com.briretia.commonbiz.network

data class ReCaptchaReq(
    val token: String? = null
)
