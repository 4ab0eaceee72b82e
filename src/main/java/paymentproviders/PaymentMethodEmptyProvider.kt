package paymentproviders

import androidx.annotation.LayoutRes
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.PaymentMethodAdd
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * Rows of the payment-method list without a kind of their own (view type -1): the "add a payment
 * method" rows (PaymentMethodAdd), dimmed when not usable.
 */
class PaymentMethodEmptyProvider(@LayoutRes override val layoutId: Int) : BaseItemProvider<Any>() {
    override val itemViewType: Int get() = -1

    override fun convert(helper: BaseViewHolder, item: Any) {
        helper.setText(R.id.payment_method_name, R.string.payment_method_add)
        helper.itemView.alpha = usableAlpha((item as? PaymentMethodAdd)?.usable ?: true)
    }
}
