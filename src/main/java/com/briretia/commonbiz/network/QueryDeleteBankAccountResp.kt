package com.briretia.commonbiz.network

import java.io.Serializable

data class QueryDeleteBankAccountResp(
    val referenceNo: String? = null,
    val paymentMethodType: String? = null,
    /** PROCESSING while the bank works on it, then SUCCESS or FAILED. */
    val deleteStatus: String? = null
) : Serializable
