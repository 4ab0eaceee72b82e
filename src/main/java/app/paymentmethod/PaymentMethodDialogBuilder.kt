/*
 * Fluent setup for the payment method dialog. The bundle starts empty and callers fill it
 * directly, using the keys PaymentMethodDialogArguments reads. The setters return this for
 * chaining, and build copies the current values into a new PaymentMethodDialogArguments.
 */
package app.paymentmethod

import androidx.core.os.bundleOf
import com.briretia.commonbiz.network.PaymentMethodsResp
import com.briretia.core.analytics.PageInfo
import com.briretia.paylater.utils.paymentMethod.PaymentMethodDialogType

class PaymentMethodDialogBuilder(val type: PaymentMethodDialogType) {

    val bundle = bundleOf()
    var analytics: PageInfo? = null
        private set
    var scenario: String? = null
        private set

    /**
     * Reads the values at call time, so setters called after build do not affect the returned
     * arguments.
     */
    fun build() = PaymentMethodDialogArguments(this)

    fun setPaymentMethods(paymentMethods: PaymentMethodsResp?): PaymentMethodDialogBuilder {
        this.paymentMethods = paymentMethods
        return this
    }

    fun setAnalytics(analytics: PageInfo?): PaymentMethodDialogBuilder {
        this.analytics = analytics
        return this
    }

    var paymentMethods: PaymentMethodsResp? = null
        private set
}
