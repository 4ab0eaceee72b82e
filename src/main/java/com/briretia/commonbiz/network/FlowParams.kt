package com.briretia.commonbiz.network

import java.io.Serializable

/** What a KYC flow carries: the link to open once it is done, and the page it was started from. */
data class FlowParams(
    val deepLink: String? = null,
    val source: String? = null,
) : Serializable
