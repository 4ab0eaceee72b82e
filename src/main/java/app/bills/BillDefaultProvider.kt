/*
 * Binds an ongoing bill row in the multi-type bill list and routes taps on it. The adapter uses
 * this provider for items it types as 0. convert fills the row from a DefaultBill and picks which
 * bottom divider to show. Taps on the logo image go to onBillLogoClick with the order and merchant
 * brand ids. Taps anywhere else on the row go to onBillClick with the ONGOING state, through the
 * OrderClickListener passed in by whoever builds the adapter.
 */
package app.bills

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import billitems.DefaultBill
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.OrdersResponseItem
import com.briretia.core.utils.applyItemStyle
import com.briretia.core.utils.gone
import com.briretia.core.utils.visible
import com.briretia.paylater.moudle.main.ui.OrderClickListener
import com.briretia.paylater.utils.loadImage
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class BillDefaultProvider(private val onOrderClick: OrderClickListener) : BaseItemProvider<Any>() {

    init {
        // Registering the logo as a child click view is what makes taps on it arrive in
        // onChildClick rather than in onClick.
        addChildClickViewIds(R.id.bill_item_img)
    }

    override val itemViewType: Int
        get() = 0

    override val layoutId: Int
        get() = R.layout.item_bills_default

    override fun convert(helper: BaseViewHolder, item: Any) {
        // An item of any other class leaves the row exactly as the layout or a previous bind left
        // it.
        if (item is DefaultBill) {
            val img = helper.getView<ImageView>(R.id.bill_item_img)
            val name = helper.getView<TextView>(R.id.bill_item_name)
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

            // True only at the final adapter position: with 5 items, position 4 gives 4 + 1 == 5.
            // When the adapter is null, null never equals an Int, so the result is false.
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
            if (data is DefaultBill) {
                onOrderClick.onBillLogoClick(data.orderId, data.merchantInfo?.merchantBrandId)
            }
        }
    }

    override fun onClick(helper: BaseViewHolder, view: View, data: Any, position: Int) {
        super.onClick(helper, view, data, position)
        if (data is DefaultBill) {
            // A null orderId is passed on as an empty string, and the state constant tells the
            // listener which kind of bill was opened.
            onOrderClick.onBillClick(data.orderId ?: "", OrdersResponseItem.BillState.ONGOING)
        }
    }
}
