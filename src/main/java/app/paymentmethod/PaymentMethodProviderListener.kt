package app.paymentmethod

import com.briretia.commonbiz.network.PaymentAsset
import com.briretia.commonbiz.network.PaymentMethodConfigInfo
import com.briretia.commonbiz.network.PaymentMethodSupportedSchemes

/**
 * What the payment-method sheet (PaymentMethodDialogFragment) offers its pages: its arguments,
 * whether a row can be picked, reporting a pick, opening a method type's page, and closing.
 */
interface PaymentMethodProviderListener {
    val dialogArguments: PaymentMethodDialogArguments?

    fun showPaymentMethodConfig(config: PaymentMethodConfigInfo, schemes: PaymentMethodSupportedSchemes?)

    fun onPaymentAssetSelected(paymentAsset: PaymentAsset, isStripeOrPaysafe: Boolean)

    fun isItemUsable(data: Any?): Boolean

    fun notifyOptionDismiss()

    fun selectPaymentMethod(paymentMethod: Any)

    fun dismissSilently()
}
