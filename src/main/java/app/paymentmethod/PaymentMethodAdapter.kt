/*
 * Shows a mixed list of payment items in one adapter. getItemType maps each item's class to an
 * integer, and BaseProviderMultiAdapter renders it with the registered provider whose declared
 * item type equals that number. The constructor arguments only configure those providers:
 * scenario, batch-checkout mode and product type are passed into them, and the layout ids pick
 * their item styles. The layout defaults are the style1 resources.
 */
package app.paymentmethod

import androidx.annotation.LayoutRes
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.ItemTypeTitle
import com.briretia.commonbiz.network.PaymentAsset
import com.briretia.commonbiz.network.PaymentMethodAdd
import com.briretia.commonbiz.network.PaymentMethodEWallet
import com.briretia.commonbiz.network.PaymentMethodFpx
import com.briretia.commonbiz.network.PaymentMethodInstarPay
import com.briretia.commonbiz.network.PaymentMethodOTC
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import paymentproviders.PaymentAssetProvider
import paymentproviders.PaymentMethodEWalletProvider
import paymentproviders.PaymentMethodEmptyProvider
import paymentproviders.PaymentMethodFpxProvider
import paymentproviders.PaymentMethodInstarPayProvider
import paymentproviders.PaymentMethodOtcProvider
import paymentproviders.PaymentMethodTitleProvider

class PaymentMethodAdapter(
    productType: String? = "BNPL",
    isBatchCheckout: Boolean = true,
    scenario: String? = null,
    @LayoutRes assetsItemStyle: Int = R.layout.layout_item_payment_method_assets_style1,
    @LayoutRes emptyLayoutStyle: Int = R.layout.layout_empty_payment_method_style1,
    @LayoutRes otcMethodStyle: Int = R.layout.layout_payment_method_otc_style1
) : BaseProviderMultiAdapter<Any>() {

    /**
     * Providers must be registered before the adapter binds data, so registration happens at
     * construction.
     */
    init {
        addItemProvider(PaymentMethodTitleProvider(R.layout.layout_payment_method_title))
        addItemProvider(PaymentAssetProvider(isBatchCheckout, scenario, assetsItemStyle))
        addItemProvider(PaymentMethodEmptyProvider(emptyLayoutStyle))
        // A null productType falls back to "BNPL", so passing null behaves like omitting the
        // argument.
        addItemProvider(PaymentMethodOtcProvider(productType ?: "BNPL", isBatchCheckout, scenario, otcMethodStyle))
        addItemProvider(PaymentMethodInstarPayProvider(false, isBatchCheckout, scenario))
        addItemProvider(PaymentMethodFpxProvider(scenario))
        addItemProvider(PaymentMethodEWalletProvider(scenario))
    }

    // item view types; -1 for items without a provider
    override fun getItemType(data: List<Any>, position: Int): Int {
        // getOrNull turns an out-of-range position into -1 instead of throwing. Example: a
        // PaymentMethodFpx item maps to 6, and a String maps to -1.
        return when (val any = data.getOrNull(position)) {
            is PaymentAsset -> 1
            is PaymentMethodOTC -> 2
            is ItemTypeTitle -> 3
            is PaymentMethodInstarPay -> 4
            is PaymentMethodAdd -> -1
            is PaymentMethodFpx -> 6
            is PaymentMethodEWallet -> 7
            else -> -1
        }
    }
}
