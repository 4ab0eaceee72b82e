/*
 * Binds a refunded bill row and routes taps on it, for items the adapter types as 3. convert shows
 * only the image, the name and a fixed refund label from resources, with no price or deadline. It
 * then picks the full or short bottom divider from the group flag and the row's position. Logo
 * taps call onBillLogoClick with the order and merchant brand ids. Row taps call onBillClick with
 * the REFUNDED state.
 */
package app.bills

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import billitems.RefundBill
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

class BillRefundProvider(private val onOrderClick: OrderClickListener) : BaseItemProvider<Any>() {

    init {
        // Without this registration, taps on the logo would not come through onChildClick.
        addChildClickViewIds(R.id.bill_item_img)
    }

    override val itemViewType: Int
        get() = 3

    override val layoutId: Int
        get() = R.layout.item_bills_refund

    override fun convert(helper: BaseViewHolder, item: Any) {
        if (item is RefundBill) {
            val img = helper.getView<ImageView>(R.id.bill_item_img)
            val name = helper.getView<TextView>(R.id.bill_item_name)
            val refund = helper.getView<TextView>(R.id.bill_item_refund)
            val full = helper.getView<View>(R.id.full_split_line_bottom)
            val short = helper.getView<View>(R.id.short_split_line_bottom)

            img.loadImage(item.imageUrl)
            name.text = item.name
            // A shared string resource supplies the label, so every refunded row shows the same
            // text.
            refund.text = ResourceUtils.getString(R.string.order_state_refund)

            // With 4 items, position 3 is the end of the list (3 + 1 == 4) and position 2 is not.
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
            if (data is RefundBill) {
                // When merchantInfo is null, a null brand id is passed to the listener.
                onOrderClick.onBillLogoClick(data.orderId, data.merchantInfo?.merchantBrandId)
            }
        }
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: Any, position: Int) {
        super.onClick(helper, view, data, position)
        if (data is RefundBill) {
            // orderId falls back to an empty string when it is null.
            onOrderClick.onBillClick(data.orderId ?: "", OrdersResponseItem.BillState.REFUNDED)
        }
    }
}
