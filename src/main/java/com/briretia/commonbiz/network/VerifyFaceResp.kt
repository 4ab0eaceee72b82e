package com.briretia.commonbiz.network

/** A passed face step of a security verification: the stage token the verification goes on with. */
data class VerifyFaceResp(val token: String? = null)
