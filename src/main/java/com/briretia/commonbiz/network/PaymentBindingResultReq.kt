/*
 * Asks how a binding with this reference ended, and sends its method type, action form and billPay
 * data.
 */
package com.briretia.commonbiz.network

data class PaymentBindingResultReq(
    val reference: String? = null,
    val paymentMethodType: String? = null,
    val keepOriginalChannel: Boolean? = null,
    val actionForm: ActionForm? = null,
    val billPay: Map<String, Any?>? = null
)
