/*
 * Binds an overdue bill row and routes taps on it, for items the adapter types as 2. Like the
 * ongoing row, convert fills the image, name, progress text, deadline and price. It also adds a
 * fixed overdue label from resources. It then picks the bottom divider from the item's group flag
 * and its position in the list. Taps on the logo pass the order id and merchant brand id to
 * onBillLogoClick. Taps elsewhere on the row call onBillClick with the OVERDUE state.
 */
package app.bills

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import billitems.OverdueBill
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

class BillOverdueProvider(private val onOrderClick: OrderClickListener) : BaseItemProvider<Any>() {

    init {
        // Registers the logo so that taps on it are delivered to onChildClick instead of onClick.
        addChildClickViewIds(R.id.bill_item_img)
    }

    override val itemViewType: Int
        get() = 2

    override val layoutId: Int
        get() = R.layout.item_bills_overdue

    override fun convert(helper: BaseViewHolder, item: Any) {
        if (item is OverdueBill) {
            val img = helper.getView<ImageView>(R.id.bill_item_img)
            val name = helper.getView<TextView>(R.id.bill_item_name)
            val overdue = helper.getView<TextView>(R.id.bill_item_overdue)
            val processing = helper.getView<TextView>(R.id.bill_item_processing)
            val price = helper.getView<TextView>(R.id.bill_item_price)
            val deadline = helper.getView<TextView>(R.id.bill_item_deadline)
            val full = helper.getView<View>(R.id.full_split_line_bottom)
            val short = helper.getView<View>(R.id.short_split_line_bottom)

            img.loadImage(item.imageUrl)
            name.text = item.name
            processing.text = item.processingText
            deadline.text = item.deadline
            price.text = item.price
            // The overdue text is a shared string resource, not a field of the item.
            overdue.text = ResourceUtils.getString(R.string.order_state_overdue)

            // Last-row check: with itemCount 8, position 7 gives true and position 6 gives false.
            // A null adapter also gives false.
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
            // Only OverdueBill data reaches the listener; data of any other type is ignored.
            if (view.id == R.id.bill_item_img && data is OverdueBill) {
                onOrderClick.onBillLogoClick(data.orderId, data.merchantInfo?.merchantBrandId)
            }
        }
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: Any, position: Int) {
        super.onClick(helper, view, data, position)
        if (data is OverdueBill) {
            // The state constant tells the listener which kind of bill was opened, and a null
            // orderId is sent as an empty string.
            onOrderClick.onBillClick(data.orderId ?: "", OrdersResponseItem.BillState.OVERDUE)
        }
    }
}
