package paymentproviders

import androidx.annotation.LayoutRes
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.PaymentMethodOTC
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** Over-the-counter rows (PaymentMethodOTC) of the payment-method list, view type 2: the channel's name, dimmed when not usable. */
class PaymentMethodOtcProvider(
    productType: String,
    isBatchCheckout: Boolean,
    scenario: String?,
    @LayoutRes override val layoutId: Int,
) : BaseItemProvider<Any>() {
    override val itemViewType: Int get() = 2

    override fun convert(helper: BaseViewHolder, item: Any) {
        helper.setText(R.id.payment_method_name, R.string.payment_method_otc)
        helper.itemView.alpha = usableAlpha((item as PaymentMethodOTC).usable)
    }
}
