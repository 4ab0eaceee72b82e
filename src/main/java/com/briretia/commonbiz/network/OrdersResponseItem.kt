/*
 * One order in an orders list: which bill card it shows as, its tenor and its bills.
 */
package com.briretia.commonbiz.network

/**
 * nextDueSeq, nextDueAmountString and nextDueDateTimeString describe the next instalment due, and
 * bills holds the due date of each instalment.
 */
data class OrdersResponseItem(
    val id: String? = null,
    val status: String? = null,
    val orderState: BillState? = null,
    val currency: String? = null,
    val tenor: Int? = null,
    val nextDueSeq: Int? = null,
    val nextDueAmountString: String? = null,
    val nextDueDateTimeString: String? = null,
    val merchant: Merchant? = null,
    val bills: List<OrderBill>? = null
) {
    /** Which bill card an order is shown as. */
    enum class BillState { ONGOING, OVERDUE, REPAID, PARTIAL_REFUNDED, REFUNDED }
}
