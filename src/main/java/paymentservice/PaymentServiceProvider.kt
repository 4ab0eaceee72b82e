/*
 * The payment service pages share data with: values kept for the payment flow by key, and the
 * payment methods of an offer as the payment flow has loaded them (none until that flow, which
 * belongs to the payment area, puts them here).
 */
package paymentservice

import com.briretia.commonbiz.network.PaymentAsset

object PaymentServiceProvider {
    private val service = PaymentService()

    fun getService(): PaymentService = service

    class PaymentService {
        private val data = HashMap<String, Any?>()
        private val methods = HashMap<String, PaymentMethods>()

        fun putData(key: String, value: Any?) {
            synchronized(data) { data[key] = value }
        }

        /** A copy, so the caller may clear its assets; null when none was loaded for these. */
        fun getPaymentMethods(offerId: String?, campaignId: String?, deeplink: Boolean): PaymentMethods? =
            synchronized(methods) { methods["$offerId|$campaignId|$deeplink"]?.copy() }
    }

    /** An offer's payment methods and the user's assets for them. */
    data class PaymentMethods(val methods: List<Any>?, private var paymentAssets: List<PaymentAsset>?) {
        fun setPaymentAssets(assets: List<PaymentAsset>?) {
            paymentAssets = assets
        }
    }
}
