/*
 * Draws the section headings of the payment-method list for view type 3, with the heading's own
 * title text and, unlike the method rows, no dimming.
 */
package paymentproviders

import androidx.annotation.LayoutRes
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.ItemTypeTitle
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** Section title rows (ItemTypeTitle) of the payment-method list, view type 3. */
class PaymentMethodTitleProvider(@LayoutRes override val layoutId: Int) : BaseItemProvider<Any>() {
    override val itemViewType: Int get() = 3

    override fun convert(helper: BaseViewHolder, item: Any) {
        // Any item routed to this view type must be an ItemTypeTitle, or the cast throws.
        helper.setText(R.id.payment_method_name, (item as ItemTypeTitle).title)
    }
}
