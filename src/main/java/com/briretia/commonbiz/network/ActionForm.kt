package com.briretia.commonbiz.network

import java.io.Serializable

data class ActionForm(
    val id: String? = null,
    val paymentMethodType: String? = null,
    val scenario: String? = null
) : Serializable
