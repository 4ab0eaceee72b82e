package com.briretia.commonbiz.network

import java.io.Serializable

data class QueryDeleteBankAccountResp(
    val referenceNo: String? = null,
    val paymentMethodType: String? = null
) : Serializable
