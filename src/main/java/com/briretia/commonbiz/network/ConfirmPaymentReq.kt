/*
 * Carries a payment's confirmation choices: the product, vouchers, points, instrument, method,
 * add-ons and discount extras.
 */
package com.briretia.commonbiz.network

/**
 * Unlike ConfirmOrderRequest, every field here may be null, and atomePlusPoints defaults to null
 * rather than 0.
 */
data class ConfirmPaymentReq(
    val paymentId: String? = null,
    val productId: String? = null,
    val voucherIds: List<String>? = null,
    val atomePlusPoints: Int? = null,
    val aaclubPaymentInstrumentId: String? = null,
    val paymentMethodType: String? = null,
    val appsFlyerTrackingId: String? = null,
    val appliedAddOnServices: List<AddOnServiceRequest>? = null,
    val discountExtraInfo: ContractExtraInfo? = null,
    val interestCurrency: String? = null
)
