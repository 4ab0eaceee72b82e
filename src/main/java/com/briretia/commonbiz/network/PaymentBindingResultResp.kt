/*
 * A binding's outcome: reference, status, method type, instrument id, an action form still to
 * complete and the linked PaymentAsset.
 */
package com.briretia.commonbiz.network

data class PaymentBindingResultResp(
    val referenceNo: String? = null,
    val bindingStatus: String? = null,
    val paymentMethodType: String? = null,
    val aaclubPaymentInstrumentId: String? = null,
    val actionForm: ActionForm? = null,
    val paymentAsset: PaymentAsset? = null
)
