package com.briretia.commonbiz.network

data class LivenessDataUploadReq(
    val livenessId: String? = null,
    val seqOrderType: String? = null,
    val imageSequence: String? = null
)
