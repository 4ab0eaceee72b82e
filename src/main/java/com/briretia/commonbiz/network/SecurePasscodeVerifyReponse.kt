/*
 * The answer to a secure passcode check, which carries a single token.
 */
package com.briretia.commonbiz.network

data class SecurePasscodeVerifyReponse(
    val token: String? = null
)
