package com.briretia.commonbiz.network

/**
 * Body of the first step of a forgotten secure passcode: who forgot it, by full mobile number when
 * signed out, else by user id.
 */
data class SendSecurePasscodeForgetStep1Request(
    val mobileNumber: String? = null,
    val userId: String? = null,
    val encryptionMobileNumber: String? = null
)
