/*
 * Sends a dob string together with the stage token of the verification.
 */
package com.briretia.commonbiz.network

data class VerifyDobReq(
    val dob: String? = null,
    val stageToken: String? = null
)
