package com.briretia.commonbiz.network

/**
 * Body of POST api/vouchers/apply; mode is "DISPLAY" for a preview and "APPLY" to confirm.
 */
data class ApplyPromotionReq(
    val paymentId: String? = null,
    val mode: String? = null,
    val selectedPromotionIds: List<String>? = null,
    val promoCode: String? = null,
    val atomePlusPoints: Int? = null,
    val paymentMethodType: String? = null,
    val aaclubPaymentInstrumentId: String? = null
)
