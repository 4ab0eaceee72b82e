package paymentproviders

import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.PaymentMethodFpx
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** FPX rows (PaymentMethodFpx) of the payment-method list, view type 6: the channel's name, dimmed when not usable. */
class PaymentMethodFpxProvider(scenario: String?) : BaseItemProvider<Any>() {
    override val itemViewType: Int get() = 6

    override val layoutId: Int get() = R.layout.layout_payment_method_row

    override fun convert(helper: BaseViewHolder, item: Any) {
        helper.setText(R.id.payment_method_name, R.string.payment_method_fpx)
        helper.itemView.alpha = usableAlpha((item as PaymentMethodFpx).usable)
    }
}
