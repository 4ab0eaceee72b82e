/*
 * Processes the outcome of a KYC module submission and updates the shared BaseKycInterface view
 * model. On success it records analytics and merges the next module group into the view model and
 * its saved arguments. It then shows a toast, forwards any reference id and hands the next modules
 * to the caller unless enumTypesHelper suspends. On failure it records a failure event, then on
 * the main thread picks a toast, web page, deep link, module callback or home-page popup by server
 * error code. The inProgress pair drives both the step checks and the module-size check.
 */
package com.briretia.paylater.moudle.kyc

import android.app.Activity
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.CreditApplicationResult
import com.briretia.commonbiz.network.KYCSubmitExtra
import com.briretia.commonbiz.service.AppsFlyerService
import com.briretia.core.analytics.AnalyticsStatusMessage
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.isGloballyHandledCode
import com.briretia.core.utils.AppConfig
import com.briretia.core.utils.AppEnv
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.view.CommonPopup
import com.briretia.paylater.EnumTypesHelper
import app.card.data.PaymentIntentHelper
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.router.MessageRouter
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.widget.webview.ui.WebViewActivity
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import proto.ActionOuterClass
import proto.EventOuterClass
import timber.log.Timber

/**
 * Open so subclasses can override handleError, handleSuccess and sendReferenceId; every
 * collaborator is passed in through the constructor.
 */
open class ProcessKycResultHandle(
    private val activity: Activity,
    private val paymentIntentImpl: PaymentIntentHelper,
    private val appsFlyer: AppsFlyerService,
    private val enumTypesHelper: EnumTypesHelper,
    private val deepLinkHandler: DeepLinkHandler
) {

    companion object {
        /**
         * Key under which the reference id is read from the view model's arguments bundle.
         */
        private const val REFERENCE_ID_KEY = "reference_id"
    }

    private fun reportSubmitKycEvent(bki: BaseKycInterface) {
        // Nothing is sent when there is no bury-point info or no submit event name.
        val eventName = bki.userInfoForBuryPoint?.event?.submitKycEventName ?: return
        val application = Utils.getApp()
        appsFlyer.logEvent(application, eventName)
        if (AppConfig.isDebug) {
            ToastUtils.showMessage("$eventName send to Appsflyer")
        }
    }

    /**
     * A null msg falls back to the generic unable-to-process string; the popup cannot be
     * dismissed, so the user's only way out is the confirm button.
     */
    private fun goToHomePage(msg: String? = null) {
        CommonPopup.Builder(activity)
            .setContent(msg ?: ResourceUtils.getString(R.string.unable_to_process))
            .setConfirmText(ResourceUtils.getString(R.string.ok))
            .setCancelable(false)
            .setModuleName("ApplicationError")
            .setOnConfirmListener {
                // Clears the payment intent helper before routing to the main page.
                paymentIntentImpl.clear()
                Timber.d("navigationTo /path/main")
                ARouter.getInstance().build("/path/main").navigation(null)
            }
            .show(activity)
    }

    open fun handleError(
        processViewModel: BaseKycInterface,
        e: Throwable?,
        code: String?,
        msg: String?,
        extra: Any? = null,
        onHttpError: (() -> Unit)? = null,
        onErrorCodeOfModule: ((String?, String?) -> Unit)? = null
    ) {
        val statusMessage = AnalyticsStatusMessage(
            EventOuterClass.StatusMessage.Status.Failure,
            msg,
            code
        )
        // Uses let rather than ?.let, so the failure event is tracked even when the type is null.
        processViewModel.userInfoForBuryPoint?.type.let { type ->
            KycAnalytics.trackSubmitResult(
                statusMessage,
                processViewModel.userInfoForBuryPoint?.creditApplicationId,
                null,
                type,
                isSameStep(processViewModel),
                processViewModel.currentStep.toString(),
                processViewModel.currentModule?.module == "PERSONAL_INFO",
                processViewModel.currentModule?.module,
                processViewModel.userInfoForBuryPoint?.businessLine
            )
        }

        // Analytics above runs on the caller's thread; the UI work below runs on the main
        // dispatcher.
        MainScope().launch {
            LoadingUtils.hideLoading()
            if (e is AtomeHttpException) {

                // Only AtomeHttpException carries a server code, so code-based routing is limited
                // to that type.
                when (e.meta.code) {
                    "PARAMETER_ERROR" -> msg?.let {
                        ToastUtils.showToast(it, ToastType.FAIL)
                    }

                    "CREDIT_INVALID_AGE" -> {
                        // An under-age error opens a fixed page under the current environment's
                        // base URL.
                        val url = AppEnv.getBaseUrl() + "bnpl/under-age-error"
                        WebViewActivity.start(
                            activity,
                            "/path/kyc_offline_web_view",
                            WebViewActivity.Config.Params(url)
                        )

                    }

                    "KYC_FLOW_BREAK" -> {
                        AnalyticsTracker.trackAction(
                            ActionOuterClass.Action.ATOME_APP_DEBUG,
                            extras = mapOf(
                                "rd_module_name" to "${processViewModel.currentModule?.module}",
                                "rd_action" to "kyc_flow_break"
                            )
                        )

                        // Converts extra to KYCSubmitExtra through a Gson round trip; a null extra
                        // or any parse failure gives a null redirect URL.
                        val redirectUrl = runCatching {
                            val kycExtraData = GsonUtils.toJson(extra)
                            GsonUtils.fromJson(kycExtraData, object : TypeToken<KYCSubmitExtra>() {}.type) as KYCSubmitExtra
                        }.getOrNull()?.kycFlowExtra?.redirectUrl
                        redirectUrl?.let {
                            // When a redirect URL exists it goes to the deep link handler on the
                            // IO dispatcher; otherwise msg, if any, is shown as a failure toast.
                            withContext(Dispatchers.IO) {
                                deepLinkHandler.handleDeepLink(it)
                            }
                        } ?: msg?.let {
                            ToastUtils.showToast(it, ToastType.FAIL)
                        }
                        // Closes the activity in every flow-break case, whether or not a redirect
                        // happened.
                        activity.finish()
                    }

                    "OCR_SCAN_FAILED", "IC_NUMBER_ERROR_BY_OCR", "CREDIT_USED_EMAIL", "IC_NUMBER_DO_NOT_MATCH_BY_ID_TYPE" -> {
                        if (onErrorCodeOfModule != null) {
                            // The callback receives the code and message from the exception's
                            // meta, not the msg parameter.
                            onErrorCodeOfModule(e.meta.code, e.meta.msg)
                        } else {
                            msg?.let {
                                ToastUtils.showToast(it, ToastType.FAIL)
                            }
                        }
                    }

                    else -> {
                        // Codes for which isGloballyHandledCode is true get no action here; every
                        // other unknown code shows the home-page popup.
                        if (!isGloballyHandledCode(e.meta.code)) {
                            goToHomePage(msg)
                        }
                    }
                }
            } else {
                // invoke returns Unit, which is non-null, so the default failure toast appears
                // only when no onHttpError callback is given.
                onHttpError?.invoke()
                    ?: ToastUtils.showToast(
                        ResourceUtils.getString(R.string.payment_request_middle_page_tv_status_fail),
                        ToastType.FAIL
                    )
            }
        }
    }

    open fun handleSuccess(
        processViewModel: BaseKycInterface,
        result: CreditApplicationResult?,
        isNeedTrace: Boolean = true,
        extra: Any? = null,
        onSuccessNotTracked: ((modules: List<CreditApplicationModule>?) -> Unit)? = null,
    ) {
        // True when both inProgress entries are equal, for example [3, 3]; only then are the
        // flow-success event and the AppsFlyer event sent.
        val isSameStep = isSameStep(processViewModel)
        if (isSameStep) {
            KycAnalytics.trackFlowSuccess(
                processViewModel.userInfoForBuryPoint?.type,
                processViewModel.creditApplicationModules?.size,
                processViewModel.userInfoForBuryPoint?.businessLine
            )
            reportSubmitKycEvent(processViewModel)
        }

        // With isNeedTrace false, only the submit-result event is skipped; the flow-success event
        // above can still fire.
        if (isNeedTrace) {
            val statusMessage = AnalyticsStatusMessage(EventOuterClass.StatusMessage.Status.Success)
            KycAnalytics.trackSubmitResult(
                statusMessage,
                processViewModel.userInfoForBuryPoint?.creditApplicationId,
                result,
                processViewModel.userInfoForBuryPoint?.type,
                isSameStep(processViewModel),
                processViewModel.currentStep.toString(),
                processViewModel.currentModule?.module == "PERSONAL_INFO",
                processViewModel.currentModule?.module,
                processViewModel.userInfoForBuryPoint?.businessLine
            )
        }

        // Same lenient parse as in handleError: a null or malformed extra leaves kycExtra null.
        val kycExtra = runCatching {
            val kycExtraData = GsonUtils.toJson(extra)
            GsonUtils.fromJson(kycExtraData, object : TypeToken<KYCSubmitExtra>() {}.type) as KYCSubmitExtra
        }.getOrNull()
        KycAnalytics.trackBuryData(kycExtra?.buryData)

        LoadingUtils.hideLoading(activity)

        // result.modules holds groups of modules; the group at nextModuleIndex is mapped, and an
        // index out of range gives null, which skips the module update.
        val nextModules =
            result?.modules?.getOrNull(processViewModel.nextModuleIndex)?.map {
                KycDataMapper.toCreditApplicationModule(it)
            }?.toMutableList()

        nextModules?.let { modules ->
            if (processViewModel.inProgress[1] > modules.size) {
                AnalyticsTracker.trackAction(
                    ActionOuterClass.Action.ATOME_APP_DEBUG, extras = mapOf(
                        "rd_action" to "kyc_flow_submit_result_error",
                        "rd_error_message" to "modules size mismatch"
                    )
                )
                goToHomePage()
                return
            }
            // After the update, the merged list is copied into an ArrayList so it can be stored as
            // Serializable in the arguments.
            processViewModel.updateModules(modules)
            processViewModel.creditApplicationModules?.let { list ->
                processViewModel.arguments
                    ?.putSerializable("credit_application_module", ArrayList(list))
            }
        }
        // A null result sets both fields to null rather than keeping the earlier values.
        processViewModel.userInfoForBuryPoint?.let {
            it.userInfo = result?.userInfo
            it.increaseCreditOrderId = result?.increaseCreditOrderId
        }
        processViewModel.arguments
            ?.putSerializable("user_info_for_bury_point", processViewModel.userInfoForBuryPoint)
        // Return KYC success toast
        showKycToast(processViewModel, processViewModel.userInfoForBuryPoint?.type == "RETURN_KYC")

        sendReferenceId(processViewModel)
        // When the helper reports suspension, this method returns, leaving the call to
        // onSuccessNotTracked to the lambda handed to the helper; otherwise it is called at once
        // with the same nextModules.
        val shouldSuspend = enumTypesHelper.checkShouldSuspend(
            arrayOf(listOf(processViewModel.enumType))
        ) {
            onSuccessNotTracked?.invoke(nextModules)
        }
        if (shouldSuspend) return
        onSuccessNotTracked?.invoke(nextModules)
    }

    private fun showKycToast(processViewModel: BaseKycInterface, isReturnKyc: Boolean) {
        // No toast appears unless the view model asks for result notification; RETURN_KYC gets its
        // own message.
        if (processViewModel.shouldNotifyResult) {
            ToastUtils.showToast(
                if (isReturnKyc) {
                    ResourceUtils.getString(R.string.toast_return_kyc_successfully)
                } else {
                    ResourceUtils.getString(R.string.completet_info)
                },
                ToastType.SUC
            )
        }
    }

    /**
     * Reads indexes 0 and 1, so inProgress must hold at least two entries.
     */
    fun isSameStep(processViewModel: BaseKycInterface) =
        processViewModel.inProgress[0] == processViewModel.inProgress[1]

    /**
     * Sends a JSON object with a single referenceId field through MessageRouter, only when
     * notification is on and the arguments hold a reference id.
     */
    open fun sendReferenceId(processViewModel: BaseKycInterface) {
        if (processViewModel.shouldNotifyResult) {
            Timber.d("referenceId--sendMessageRoute = ${processViewModel.arguments?.getString(REFERENCE_ID_KEY)}")
            processViewModel.arguments?.getString(REFERENCE_ID_KEY)?.let { refId ->
                MessageRouter.getInstance().send(
                    JsonUtils.toJson(
                        mapOf(
                            "referenceId" to refId
                        )
                    )
                )
            }
        }
    }


}
