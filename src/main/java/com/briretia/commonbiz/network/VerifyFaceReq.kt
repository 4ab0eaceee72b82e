/*
 * A face step request, which sends the check's livenessId and its bizToken.
 */
package com.briretia.commonbiz.network

data class VerifyFaceReq(
    val livenessId: String? = null,
    val bizToken: String? = null
)
