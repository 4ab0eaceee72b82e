package com.briretia.commonbiz.network

import java.io.Serializable

data class ButtonAction(
    val buttonActionStatus: String? = null,
    val url: String? = null
) : Serializable
