package com.briretia.commonbiz.network

import java.io.Serializable

data class SubAmount(
    val type: String? = null
) : Serializable
