package com.briretia.commonbiz.network

/** What the pay step confirms: the payment, the plan (product) chosen and how it is paid. */
data class ConfirmOrderRequest(
    val paymentId: String,
    val productId: String,
    val voucherUserRecordIds: List<String>? = null,
    val atomePlusPoints: Int = 0,
    val aaclubPaymentInstrumentId: String? = null,
    val paymentMethodType: String? = null,
    val addOnServices: List<AddOnServiceRequest>? = null,
    val currency: String? = null,
    val extraInfo: ContractExtraInfo? = null
)
