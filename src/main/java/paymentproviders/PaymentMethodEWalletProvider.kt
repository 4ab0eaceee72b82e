package paymentproviders

import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.PaymentMethodEWallet
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** E-wallet rows (PaymentMethodEWallet) of the payment-method list, view type 7: the channel's name, dimmed when not usable. */
class PaymentMethodEWalletProvider(scenario: String?) : BaseItemProvider<Any>() {
    override val itemViewType: Int get() = 7

    override val layoutId: Int get() = R.layout.layout_payment_method_row

    override fun convert(helper: BaseViewHolder, item: Any) {
        helper.setText(R.id.payment_method_name, R.string.payment_method_ewallet)
        helper.itemView.alpha = usableAlpha((item as PaymentMethodEWallet).usable)
    }
}
