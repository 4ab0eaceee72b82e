package com.briretia.commonbiz.network

import java.io.Serializable

/** A note on a sub-amount (HIGHLIGHT_TIMER or another type) and its text. */
data class Remark(
    val type: String? = null,
    val text: String? = null
) : Serializable
