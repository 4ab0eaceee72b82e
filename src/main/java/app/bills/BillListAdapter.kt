/*
 * Builds the bill list from five item providers that share one click listener, and tells the
 * library which provider draws each item.
 */
package app.bills

import billitems.FullyPaidBill
import billitems.OverdueBill
import billitems.PartiallyRefundedBill
import billitems.RefundBill
import com.briretia.paylater.moudle.main.ui.OrderClickListener
import com.chad.library.adapter.base.BaseProviderMultiAdapter

class BillListAdapter(onOrderClick: OrderClickListener) : BaseProviderMultiAdapter<Any>() {

    init {
        addItemProvider(BillDefaultProvider(onOrderClick))
        addItemProvider(BillFullyPaidProvider(onOrderClick))
        addItemProvider(BillOverdueProvider(onOrderClick))
        addItemProvider(BillRefundProvider(onOrderClick))
        addItemProvider(BillPartiallyRefundedProvider(onOrderClick))
    }

    /**
     * Checks run from top to bottom, and each number must equal a registered provider's
     * itemViewType. For example, a RefundBill gives 3 and is drawn by BillRefundProvider. Any
     * other item gives 0.
     */
    override fun getItemType(data: List<Any>, position: Int): Int {
        val item = data[position]
        return when {
            item is FullyPaidBill -> 1
            item is RefundBill -> 3
            item is OverdueBill -> 2
            item is PartiallyRefundedBill -> 4
            else -> 0
        }
    }
}
