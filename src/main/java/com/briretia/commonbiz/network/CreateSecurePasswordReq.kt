/*
 * Carries a single nullable passcode string.
 */
package com.briretia.commonbiz.network

data class CreateSecurePasswordReq(
    val passcode: String? = null
)
