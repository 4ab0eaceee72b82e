package com.briretia.commonbiz.network

/**
 * The cash OCR call fills cashIdType, the KYC call fills idType; the other stays null.
 */
data class OcrAnalysisReq(
    val creditApplicationId: String? = null,
    val cashIdType: String? = null,
    val idType: String? = null,
    val icFrontPhotoPath: String? = null,
    val icBackPhotoPath: String? = null
)
