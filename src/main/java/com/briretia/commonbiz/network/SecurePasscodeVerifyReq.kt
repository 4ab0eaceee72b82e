/*
 * Pairs a token with the passcode that is checked against it.
 */
package com.briretia.commonbiz.network

data class SecurePasscodeVerifyReq(
    val token: String? = null,
    val passcode: String? = null
)
