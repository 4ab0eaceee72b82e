package paymentproviders

import androidx.annotation.LayoutRes
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.PaymentAsset
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** The user's linked payment assets in the payment-method list, view type 1: last four digits, dimmed when not usable. */
class PaymentAssetProvider(
    isBatchCheckout: Boolean,
    scenario: String?,
    @LayoutRes override val layoutId: Int,
) : BaseItemProvider<Any>() {
    override val itemViewType: Int get() = 1

    override fun convert(helper: BaseViewHolder, item: Any) {
        item as PaymentAsset
        helper.setText(R.id.payment_method_name, context.getString(R.string.payment_method_asset, item.last4.orEmpty()))
        helper.itemView.alpha = usableAlpha(item.isUsable)
    }
}

/** Rows that cannot be picked are shown dimmed. */
internal fun usableAlpha(usable: Boolean) = if (usable) 1f else 0.4f
