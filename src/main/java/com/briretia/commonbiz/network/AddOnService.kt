package com.briretia.commonbiz.network

import java.io.Serializable

/** A service added to an order (INSURANCE, SUB_INSURANCE) and its status (ACTIVE, PROCESSING, FAILED...). */
data class AddOnService(
    val type: String? = null,
    val status: String? = null,
    val name: String? = null
) : Serializable
