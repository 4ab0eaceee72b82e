/*
 * The rows of the bills list, one class per card an order is shown as (OrderItemMapper builds
 * them from the backend's orders; the app/bills providers bind them): the merchant's logo and
 * name, the instalment being paid (processingText), its due date (deadline) and amount (price);
 * isLastInGroup draws the full-width divider below the row.
 */
package billitems

import com.briretia.commonbiz.network.Merchant

/** An order being paid off, no instalment overdue. */
data class DefaultBill(
    val orderId: String?,
    val imageUrl: String?,
    val name: String?,
    val processingText: String,
    val deadline: String,
    val price: String,
    val isTop: Boolean,
    val isLastInGroup: Boolean,
    val merchantInfo: Merchant?,
    val orderStatus: String,
)

/** An order with an overdue instalment. */
data class OverdueBill(
    val orderId: String?,
    val imageUrl: String?,
    val name: String?,
    val processingText: String,
    val deadline: String,
    val price: String,
    val isTop: Boolean,
    val isLastInGroup: Boolean,
    val merchantInfo: Merchant?,
    val orderStatus: String,
)

/** An order paid off in full. */
data class FullyPaidBill(
    val orderId: String?,
    val imageUrl: String?,
    val name: String,
    val isTop: Boolean,
    val isLastInGroup: Boolean,
    val merchantInfo: Merchant?,
    val orderStatus: String,
)

/** An order refunded in part, still being paid off. */
data class PartiallyRefundedBill(
    val orderId: String?,
    val imageUrl: String?,
    val name: String?,
    val processingText: String,
    val deadline: String,
    val price: String,
    val isTop: Boolean,
    val isLastInGroup: Boolean,
    val merchantInfo: Merchant?,
    val orderStatus: String,
)

/** An order refunded in full. */
data class RefundBill(
    val orderId: String?,
    val imageUrl: String?,
    val name: String?,
    val merchantInfo: Merchant?,
    val orderStatus: String,
    val isLastInGroup: Boolean = false,
)
