/*
 * Holds a mobile number, a user id and a passcode, each a nullable string.
 */
package com.briretia.commonbiz.network

data class ForgetSecurePasscodeReq(
    val mobileNumber: String? = null,
    val userId: String? = null,
    val passcode: String? = null
)
