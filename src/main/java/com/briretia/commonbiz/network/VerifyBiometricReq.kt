/*
 * A biometric verify request: a token, a signature and a Long timestamp, each nullable.
 */
package com.briretia.commonbiz.network

data class VerifyBiometricReq(
    val token: String? = null,
    val signature: String? = null,
    val timestamp: Long? = null
)
