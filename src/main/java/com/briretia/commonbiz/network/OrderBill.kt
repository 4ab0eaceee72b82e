package com.briretia.commonbiz.network

/**
 * One instalment bill of an order.
 */
data class OrderBill(
    val dueDatetimeString: String? = null
)
