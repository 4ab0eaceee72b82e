package com.briretia.commonbiz.network

/** Asks how the unlink with [referenceNo] (of a [paymentMethodType]) ended. */
data class QueryDeleteBankAccountReq(
    val referenceNo: String? = null,
    val paymentMethodType: String? = null
)
