/*
 * A password to check, together with the token of the verification.
 */
package com.briretia.commonbiz.network

data class VerifyPasswordReq(
    val token: String? = null,
    val password: String? = null
)
