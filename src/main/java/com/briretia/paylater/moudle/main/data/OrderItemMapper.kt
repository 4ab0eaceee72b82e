/*
 * Turns one order response into a bill row model chosen by the order's state. It marks the row's
 * first and last positions in the list and builds the instalment, due-date and price texts. States
 * with no branch, including a null state, give null, so callers must handle null rows.
 */
package com.briretia.paylater.moudle.main.data

import billitems.DefaultBill
import billitems.FullyPaidBill
import billitems.OverdueBill
import billitems.PartiallyRefundedBill
import billitems.RefundBill
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.OrdersResponseItem
import com.briretia.core.utils.ResourceUtils
import com.briretia.paylater.utils.CurrencyUtils

object OrderItemMapper {
    @JvmStatic
    fun mapOrderItem(
        item: OrdersResponseItem,
        index: Int,
        listSize: Int,
        previousItem: OrdersResponseItem?,
    ): Any? {
        // For a single-item list both flags are true; with listSize 5 only index 4 is the bottom.
        val isTop = index == 0
        val isBottom = index == listSize - 1
        return when (item.orderState) {
            OrdersResponseItem.BillState.OVERDUE -> {
                // nextDueSeq is zero-based and defaults to 0; a value of 2 shows as instalment 3
                // of the tenor.
                val seqIndex = item.nextDueSeq ?: 0
                // A missing bill list counts as size 0, and an index past the end gives no bill,
                // so the due-date text is formatted from null; for example, 3 bills with seqIndex
                // 3 gives no bill.
                val currentBill = if ((seqIndex < (item.bills?.size ?: 0))) item.bills?.get(seqIndex) else null

                OverdueBill(
                    orderId = item.id,
                    imageUrl = item.merchant?.logoUrl,
                    name = item.merchant?.name,
                    processingText = ResourceUtils.getString(R.string.xx_instalment, seqIndex + 1, item.tenor),
                    deadline = ResourceUtils.getString(R.string.due_on_date, currentBill?.dueDatetimeString),
                    price = CurrencyUtils.getCurrencySymbol(item.currency) + (item.nextDueAmountString ?: ""),
                    isTop = isTop,
                    isLastInGroup = isBottom,
                    item.merchant,
                    orderStatus = item.status ?: "",
                )
            }
            OrdersResponseItem.BillState.ONGOING -> {
                val seqIndex = item.nextDueSeq ?: 0
                val installmentText = ResourceUtils.getString(R.string.xx_instalment, seqIndex + 1, item.tenor)
                DefaultBill(
                    orderId = item.id,
                    imageUrl = item.merchant?.logoUrl,
                    name = item.merchant?.name,
                    processingText = installmentText,
                    deadline = ResourceUtils.getString(R.string.due_on_date, item.nextDueDateTimeString ?: ""),
                    price = CurrencyUtils.getCurrencySymbol(item.currency) + (item.nextDueAmountString ?: ""),
                    isTop = isTop,
                    isLastInGroup = isBottom,
                    item.merchant,
                    orderStatus = item.status ?: "",
                )
            }
            // Repaid rows carry no instalment, deadline or price text, and the name falls back to
            // an empty string.
            OrdersResponseItem.BillState.REPAID -> {
                FullyPaidBill(
                    orderId = item.id,
                    imageUrl = item.merchant?.logoUrl,
                    name = item.merchant?.name ?: "",
                    isTop = isTop,
                    isLastInGroup = isBottom,
                    item.merchant,
                    orderStatus = item.status ?: "",
                )
            }
            OrdersResponseItem.BillState.PARTIAL_REFUNDED -> {
                val seqIndex = item.nextDueSeq ?: 0
                // getOrNull gives null for any index outside the list, which matches the explicit
                // bounds check in the overdue branch.
                val currentBill = item.bills?.getOrNull(seqIndex)
                PartiallyRefundedBill(
                    orderId = item.id,
                    imageUrl = item.merchant?.logoUrl,
                    name = item.merchant?.name,
                    processingText = ResourceUtils.getString(R.string.xx_instalment, seqIndex + 1, item.tenor),
                    ResourceUtils.getString(R.string.due_on_date, currentBill?.dueDatetimeString),
                    price = CurrencyUtils.getCurrencySymbol(item.currency) + (item.nextDueAmountString ?: ""),
                    isTop = isTop,
                    isLastInGroup = isBottom,
                    item.merchant,
                    orderStatus = item.status ?: "",
                )
            }
            OrdersResponseItem.BillState.REFUNDED -> {
                // Refunded rows carry only identity, merchant and status, and take no position
                // flags.
                RefundBill(
                    orderId = item.id,
                    imageUrl = item.merchant?.logoUrl,
                    name = item.merchant?.name,
                    merchantInfo = item.merchant,
                    orderStatus = item.status ?: "",
                )
            }
            else -> null
        }
    }
}
