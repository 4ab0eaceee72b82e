package com.briretia.commonbiz.network

/**
 * isFirstLogin is the string "True" or "False".
 */
data class LoginWith2FAResponse(
    val userId: String? = null,
    val isFirstLogin: String? = null
)
