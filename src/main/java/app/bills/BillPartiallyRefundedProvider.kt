/*
 * Binds a partially refunded bill row and routes taps on it, for items the adapter types as 4.
 * convert fills the image, name, progress text, deadline and price, and adds a fixed
 * partial-refund label from resources. It then shows the full-width divider for the last row of a
 * group or of the list, and the short divider everywhere else. Logo taps go to onBillLogoClick
 * with the order and merchant brand ids. Row taps go to onBillClick with the PARTIAL_REFUNDED
 * state.
 */
package app.bills

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import billitems.PartiallyRefundedBill
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.OrdersResponseItem
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.applyItemStyle
import com.briretia.core.utils.gone
import com.briretia.core.utils.visible
import com.briretia.paylater.moudle.main.ui.OrderClickListener
import com.briretia.paylater.utils.loadImage
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class BillPartiallyRefundedProvider(private val onOrderClick: OrderClickListener) :
    BaseItemProvider<Any>() {

    init {
        // Registers the logo so that taps on it are delivered to onChildClick.
        addChildClickViewIds(R.id.bill_item_img)
    }

    override val itemViewType: Int
        get() = 4

    override val layoutId: Int
        get() = R.layout.item_bills_partially_refunfd

    override fun convert(helper: BaseViewHolder, item: Any) {
        // Rows holding any other item type are left unbound.
        if (item is PartiallyRefundedBill) {
            val img = helper.getView<ImageView>(R.id.bill_item_img)
            val name = helper.getView<TextView>(R.id.bill_item_name)
            val processing = helper.getView<TextView>(R.id.bill_item_processing)
            val price = helper.getView<TextView>(R.id.bill_item_price)
            val deadline = helper.getView<TextView>(R.id.bill_item_deadline)
            val partiallyRefund = helper.getView<TextView>(R.id.bill_item_partially_refund)
            val full = helper.getView<View>(R.id.full_split_line_bottom)
            val short = helper.getView<View>(R.id.short_split_line_bottom)

            img.loadImage(item.imageUrl)
            name.text = item.name
            processing.text = item.processingText
            deadline.text = item.deadline
            price.text = item.price
            // The label text comes from a string resource, so it is the same on every partially
            // refunded row.
            partiallyRefund.text = ResourceUtils.getString(R.string.order_state_partially_refund)

            // With 6 items, position 5 gives 5 + 1 == 6 and counts as the end of the list. When
            // the adapter is null, the comparison is false.
            val isEndData = getAdapter()?.itemCount == helper.adapterPosition + 1
            // Full-width divider after the last item of a group or of the list, short divider elsewhere
            if (!item.isLastInGroup && !isEndData) {
                full.gone()
                short.visible()
            } else {
                full.visible()
                short.gone()
            }
            helper.itemView.applyItemStyle()
        }
    }

    override fun onChildClick(helper: BaseViewHolder, view: View, data: Any, position: Int) {
        super.onChildClick(helper, view, data, position)
        if (view.id == R.id.bill_item_img) {
            if (view.id == R.id.bill_item_img && data is PartiallyRefundedBill) {
                // The brand id is null whenever merchantInfo is null.
                onOrderClick.onBillLogoClick(data.orderId, data.merchantInfo?.merchantBrandId)
            }
        }
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: Any, position: Int) {
        super.onClick(helper, view, data, position)
        if (data is PartiallyRefundedBill) {
            // A null orderId is passed on as an empty string, together with the state for this row
            // kind.
            onOrderClick.onBillClick(data.orderId ?: "", OrdersResponseItem.BillState.PARTIAL_REFUNDED)
        }
    }
}
