package com.briretia.commonbiz.network

/**
 * seqOrderType is "KYC" or "IVS"; imageSequence is the liveness SDK's frame list.
 */
data class LivenessDataUploadReq(
    val livenessId: String? = null,
    val seqOrderType: String? = null,
    val imageSequence: List<Map<Any, Any>>? = null
)
