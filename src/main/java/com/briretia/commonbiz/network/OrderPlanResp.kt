package com.briretia.commonbiz.network

/**
 * Despite its name this is the body of POST api/order-plans.
 */
data class OrderPlanResp(
    val paymentId: String? = null,
    val voucherUserRecordIds: List<String>? = null,
    val appActionSource: String? = null,
    val atomePlusPoints: String? = null,
    val productId: String? = null,
    val paymentMethodType: String? = null,
    val aaclubPaymentInstrumentId: String? = null
)
