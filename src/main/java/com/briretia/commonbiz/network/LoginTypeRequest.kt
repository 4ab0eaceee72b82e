package com.briretia.commonbiz.network

/**
 * Body of api/login/default-type: the full phone number, plus the captcha the user solved when the
 * backend asked for one (NEED_CAPTCHA).
 */
data class LoginTypeRequest(
    val phoneNumber: String,
    val captchaType: String? = null,
    val captchaToken: String? = null
)
