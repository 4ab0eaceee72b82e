package paymentproviders

import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.PaymentMethodInstarPay
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** InstaPay rows (PaymentMethodInstarPay) of the payment-method list, view type 4: the channel's name, dimmed when not usable. */
class PaymentMethodInstarPayProvider(showInfo: Boolean, isBatchCheckout: Boolean, scenario: String?) : BaseItemProvider<Any>() {
    override val itemViewType: Int get() = 4

    override val layoutId: Int get() = R.layout.layout_payment_method_row

    override fun convert(helper: BaseViewHolder, item: Any) {
        helper.setText(R.id.payment_method_name, R.string.payment_method_instapay)
        helper.itemView.alpha = usableAlpha((item as PaymentMethodInstarPay).usable)
    }
}
