package com.briretia.commonbiz.network

import java.io.Serializable

/** An order's exchange-rate line: its label and the converted amount. */
data class FxRateSummary(
    val displayText: String? = null,
    val amountFormatted: String? = null
) : Serializable
