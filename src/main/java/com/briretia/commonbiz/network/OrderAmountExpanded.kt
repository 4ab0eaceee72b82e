/*
 * Breaks an order's amount into its SubAmount lines; it is Java-serializable.
 */
package com.briretia.commonbiz.network

import java.io.Serializable

data class OrderAmountExpanded(
    val subAmounts: List<SubAmount>? = null
) : Serializable
