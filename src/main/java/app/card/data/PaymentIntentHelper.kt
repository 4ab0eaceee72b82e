package app.card.data

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.mvvm.base.FlowEngine as ChallengeFlowEngine
import com.briretia.commonbiz.user.ProcessCreditApplicationRepo
import com.briretia.paylater.moudle.kyc.KycFlowNodesBuilder
import com.briretia.flowenginelib.FlowDataWrapper
import com.briretia.paylater.moudle.kyc.KycPageNavigator
import com.briretia.paylater.moudle.kyc.KycPreStorage
import com.briretia.paylater.moudle.kyc.task.FlowData
import com.briretia.paylater.moudle.kyc.task.FlowPageData
import flowengine.FlowEngine
import com.briretia.paylater.challenge.IVSManager
import kotlinx.coroutines.launch
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.ConfirmOrderRequest
import com.briretia.commonbiz.network.ConfirmOrderResult
import com.briretia.commonbiz.network.FlowParams
import com.briretia.commonbiz.network.OrderExtra
import com.briretia.commonbiz.network.PaymentIntentReq
import com.briretia.core.deeplink.DeepLinkInfo
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.StringUtils
import com.briretia.paylater.moudle.kyc.KycFlowResult
import com.briretia.paylater.moudle.payment.PaymentSource
import com.briretia.paylater.moudle.payment.repo.PaymentRepo
import com.briretia.paylater.moudle.paymentService.PaymentResult
import com.briretia.paylater.moudle.paymentService.PaymentServiceNavigator
import com.briretia.paylater.moudle.paymentService.ProcessStatus
import com.briretia.paylater.moudle.paymentService.showError
import com.google.gson.Gson
import kotlinx.coroutines.flow.collect
import paymentservice.PaymentCallback

/**
 * Takes a created payment on (the KYC flow launcher of the scan and KYC pages is the same
 * object): [checkPaymentIntent] asks the backend how the payment goes on; a READY payment is
 * confirmed through the pay service, which ends on the success page /path/payment/success, and
 * anything else shows the payment error. [startKycFlow] starts the KYC flow a payment needs. It
 * remembers the deep link the payment came from and the payment intent KYC was started for until
 * [clear].
 */
class PaymentIntentHelper(
    private val paymentRepo: PaymentRepo,
    private val processCreditApplicationRepo: ProcessCreditApplicationRepo,
) {
    var deepLinkInfo: DeepLinkInfo? = null
        private set

    fun updateDeepLinkInfo(info: DeepLinkInfo) {
        deepLinkInfo = info
    }

    private var vaultToken: String? = null

    fun clear() {
        deepLinkInfo = null
        vaultToken = null
    }

    /**
     * [KycFlowResult.Completed] with true once the KYC flow's first page was opened, false when it
     * could not be: the credit-application flow is fetched from the backend (entry point
     * [forwardType]) and each module it names becomes a flow page, routed by the node map ([KycFlowNodesBuilder]);
     * a return-KYC entry (RETURN_KYC_PAGE) starts at the return-KYC landing page.
     */
    suspend fun startKycFlow(vaultToken: String, forwardType: String, flowParams: FlowParams): KycFlowResult {
        this.vaultToken = vaultToken
        var opened = false
        processCreditApplicationRepo.fetchCreditApplicationFlow(null, forwardType, null, null)
            .asResource()
            .onSuccess { answer ->
                val activity = ActivityUtils.getTopActivity() ?: return@onSuccess
                val modules = answer?.creditApplication?.modules.orEmpty().filter { it.module != null }
                val businessLine = answer?.businessLine ?: "BNPL"
                val pages = KycFlowNodesBuilder(businessLine).buildNodes(arrayOf(modules), forwardType == "RETURN_KYC_PAGE", null)
                    .map { FlowDataWrapper.FlowPage(it.name, it.path, it.webUrl) }
                if (pages.isEmpty()) return@onSuccess
                val data = FlowData(
                    creditApplicationFlow = answer?.creditApplication,
                    pageToModuleMap = modules.associate { it.module!! to FlowPageData(it) },
                    flowReferenceId = answer?.flowReferenceId,
                    businessLine = businessLine,
                    webResultCallback = flowParams.deepLink,
                )
                FlowEngine.start(activity, pages, data, KycPageNavigator(), KycPreStorage())
                opened = true
            }
            .onError { _, code, message ->
                PaymentResult.Error(StringUtils.getString(R.string.payment_payment_failed), message, code).showError()
            }
            .collect()
        return KycFlowResult.Completed(opened)
    }

    suspend fun checkPaymentIntent(paymentId: String, source: PaymentSource?, type: String) {
        paymentRepo.fetchPaymentIntent(PaymentIntentReq(paymentId, type, source?.name))
            .asResource()
            .onSuccess { intent ->
                val activity = ActivityUtils.getTopActivity() as? FragmentActivity
                if (intent?.status != "READY" || intent.productId == null || activity == null) {
                    PaymentResult.Failure(intent?.message ?: StringUtils.getString(R.string.payment_payment_failed)).showError()
                    return@onSuccess
                }
                val request = ConfirmOrderRequest(paymentId, intent.productId, paymentMethodType = intent.paymentMethodType)
                PaymentServiceNavigator.getPaymentPayService().confirmOrder(activity, request, PayCallback(activity, request))
            }
            .onError { _, code, message ->
                PaymentResult.Error(StringUtils.getString(R.string.payment_payment_failed), message, code).showError()
            }
            .collect()
    }

    /**
     * The pay step's outcome: the success page with the order, or the payment error. A security
     * verification the backend asks for (the payment passcode) runs through the challenge flow,
     * and the order is confirmed again once it passed.
     */
    private class PayCallback(private val activity: FragmentActivity, private val request: ConfirmOrderRequest) : PaymentCallback {
        override fun onSuccess(result: ConfirmOrderResult) {
            val orderExtra = result.extra?.let { runCatching { Gson().fromJson(JsonUtils.toJson(it), OrderExtra::class.java) }.getOrNull() }
            ARouter.getInstance().build("/path/payment/success")
                .withSerializable("order", result.order)
                .withString("order_extra", orderExtra?.let { JsonUtils.toJson(it) })
                .navigation(activity)
        }

        override fun onError(message: String?, extra: Any?, throwable: Throwable?, code: String?) {
            val challenge = IVSManager.buildChallenge(extra)
            if (challenge != null) {
                ChallengeFlowEngine.start(activity, challenge, bundleOf("scenario" to challenge.scenario)) { passed, _ ->
                    if (passed) {
                        activity.lifecycleScope.launch {
                            PaymentServiceNavigator.getPaymentPayService().confirmOrder(activity, request, this@PayCallback)
                        }
                    }
                }
                return
            }
            PaymentResult.Error(StringUtils.getString(R.string.payment_payment_failed), message, code).showError()
        }

        override fun onStatus(status: ProcessStatus, result: ConfirmOrderResult) {
            PaymentResult.Failure(result.message).showError()
        }
    }
}
