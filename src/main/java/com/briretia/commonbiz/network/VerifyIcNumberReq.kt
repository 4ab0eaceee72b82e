/*
 * Sends an ID number together with the stage token of the verification.
 */
package com.briretia.commonbiz.network

data class VerifyIcNumberReq(
    val idNumber: String? = null,
    val stageToken: String? = null
)
