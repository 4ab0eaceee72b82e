/*
 * One line of an order's amount breakdown: its type, its two texts, the formatted amount and its
 * Remark notes.
 */
package com.briretia.commonbiz.network

import java.io.Serializable

data class SubAmount(
    val type: String? = null,
    val displayText: String? = null,
    val subDisplayText: String? = null,
    val amountFormatted: String? = null,
    val remarks: List<Remark>? = null
) : Serializable
