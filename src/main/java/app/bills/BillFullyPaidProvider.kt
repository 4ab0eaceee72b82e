/*
 * Binds a fully paid bill row and routes taps on it, for items the adapter types as 1. convert
 * shows the image, the name and a fixed fully-paid label, then chooses the full or short bottom
 * divider. Unlike the ongoing row, it shows no price, deadline or progress text. Logo taps go to
 * onBillLogoClick with the order and merchant brand ids. Row taps go to onBillClick with the
 * REPAID state.
 */
package app.bills

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import billitems.FullyPaidBill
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

class BillFullyPaidProvider(private val onOrderClick: OrderClickListener) :
    BaseItemProvider<Any>() {

    init {
        // Without this registration, taps on the logo would not be reported through onChildClick.
        addChildClickViewIds(R.id.bill_item_img)
    }

    override val itemViewType: Int
        get() = 1

    override val layoutId: Int
        get() = R.layout.item_bills_fully_paid

    override fun convert(helper: BaseViewHolder, item: Any) {
        if (item is FullyPaidBill) {
            val img = helper.getView<ImageView>(R.id.bill_item_img)
            val name = helper.getView<TextView>(R.id.bill_item_name)
            val fullyPaid = helper.getView<TextView>(R.id.bill_item_fully_paid)
            val full = helper.getView<View>(R.id.full_split_line_bottom)
            val short = helper.getView<View>(R.id.short_split_line_bottom)

            img.loadImage(item.imageUrl)

            name.text = item.name
            // The label comes from a string resource rather than from the item, so every fully
            // paid row shows the same text.
            fullyPaid.text = ResourceUtils.getString(R.string.order_state_fully_paid)
            // Compares the 1-based position with the item count: with 3 items, position 2 is the
            // end and position 1 is not.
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
            if (data is FullyPaidBill) {
                // When merchantInfo is null, the brand id argument is null as well.
                onOrderClick.onBillLogoClick(data.orderId, data.merchantInfo?.merchantBrandId)
            }
        }
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: Any, position: Int) {
        super.onClick(helper, view, data, position)
        if (data is FullyPaidBill) {
            // orderId falls back to an empty string when it is null.
            onOrderClick.onBillClick(data.orderId ?: "", OrdersResponseItem.BillState.REPAID)
        }
    }
}
