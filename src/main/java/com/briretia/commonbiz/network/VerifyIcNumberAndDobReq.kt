/*
 * Sends an ID number and a dob together with the verification's stage token.
 */
package com.briretia.commonbiz.network

data class VerifyIcNumberAndDobReq(
    val idNumber: String? = null,
    val dob: String? = null,
    val stageToken: String? = null
)
