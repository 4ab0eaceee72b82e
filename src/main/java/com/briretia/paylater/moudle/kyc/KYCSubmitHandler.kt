/*
 * Submits a KYC credit-application step and reacts to its outcome. requestSubmit collects the
 * repository's submit flow on the main dispatcher, showing a loading indicator on start and
 * passing success to handleSubmitSuccess and errors to handleSubmitError. The success path parses
 * the extra payload, replaces modules and bury-point data on the BaseKycInterface, writes them
 * into its arguments, fires analytics, and defers onSuccess until enum types are ready. The error
 * path records a failure event, then maps the server error code to a toast, the caller's
 * onErrorSelf, a web view, a deep link or a popup leading to the main route. All per-flow state
 * lives on the BaseKycInterface passed in.
 */
package com.briretia.paylater.moudle.kyc

import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.CreditApplicationResult
import com.briretia.commonbiz.network.KYCSubmitExtra
import com.briretia.commonbiz.service.AppsFlyerService
import com.briretia.commonbiz.user.ProcessCreditApplicationRepo
import com.briretia.core.analytics.AnalyticsStatusMessage
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.isGloballyHandledCode
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onStart
import com.briretia.core.network.vo.onSuccessWithExtraAndMsg
import com.briretia.core.utils.AppConfig
import com.briretia.core.utils.AppEnv
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.view.CommonPopup
import com.briretia.paylater.EnumTypesHelper
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.widget.webview.ui.WebViewActivity
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collect
import proto.ActionOuterClass
import proto.EventOuterClass
import timber.log.Timber

/**
 * Holds no state of its own beyond the injected collaborators, so one instance can serve any KYC
 * page that passes in its own BaseKycInterface.
 */
class KYCSubmitHandler(
    private val enumTypesHelper: EnumTypesHelper,
    private val processCreditApplicationRepo: ProcessCreditApplicationRepo,
    private val appsFlyer: AppsFlyerService,
    private val deepLinkHandler: DeepLinkHandler
) {
    /**
     * Does nothing when userInfoForBuryPoint, its event or submitKycEventName is null; debug
     * builds also show which event name went to AppsFlyer.
     */
    private fun trackSubmitKycEvent(kycInterface: BaseKycInterface) {
        kycInterface.userInfoForBuryPoint?.event?.submitKycEventName?.let {
            appsFlyer.logEvent(Utils.getApp(), it)
            if (AppConfig.isDebug) ToastUtils.showMessage("$it send to Appsflyer")
        }
    }
    /**
     * If no activity is on top, no popup appears and the user is not routed anywhere. A null
     * message falls back to the generic unable-to-process string.
     */
    private fun goToHomePage(message: String?) {
        val activity = ActivityUtils.getTopActivity()
            activity?.let {
                CommonPopup.Builder(it)
                    .setContent(message ?: ResourceUtils.getString(R.string.unable_to_process))
                    .setConfirmText(ResourceUtils.getString(R.string.ok))
                    // Not cancelable also keeps a touch outside from closing it.
                    .setCancelable(false)
                    // CommonPopup has no close icon.
                    .setModuleName("ApplicationError")
                    .setOnConfirmListener {
                        // The navigation is passed a null context, so ARouter decides how to start
                        // the main route.
                        Timber.d("navigationTo " + "/path/main")
                        ARouter.getInstance().build("/path/main")
                            .navigation(null)
                    }
                    .show(activity)
            }
    }

    /**
     * A named TypeToken subclass keeps the KYCSubmitExtra type available at runtime so Gson can
     * build that class instead of a generic map; both parse sites use it.
     */
    private class KycSubmitExtraToken : TypeToken<KYCSubmitExtra>()

    /**
     * inProgress needs at least two entries, or the indexing throws.
     */
    private fun isFirstTwoModulesEqual(kycInterface: BaseKycInterface): Boolean =
        kycInterface.inProgress[0] == kycInterface.inProgress[1]

    /**
     * The failure analytics run synchronously, but the user-facing reaction runs in a new
     * MainScope coroutine, so this returns before any toast, popup or navigation happens.
     * endProcess is invoked only on the KYC_FLOW_BREAK path.
     */
    fun handleSubmitError(
        kycInterface: BaseKycInterface,
        throwable: Throwable?,
        code: String?,
        message: String?,
        extra: Any?,
        onErrorSelf: ((throwable: Throwable, code: String?, message: String?, data: Any?) -> Unit)?,
        endProcess: () -> Unit = {}
    ) {
        val newResult = AnalyticsStatusMessage(
            status = EventOuterClass.StatusMessage.Status.Failure,
            message = message,
            code = code
        )
        // isFinal is true only when the first two inProgress entries are equal; hasFormStep is
        // true only for the PERSONAL_INFO module.
        KycAnalytics.trackSubmitResult(
            callback = newResult,
            creditApplicationId = kycInterface.userInfoForBuryPoint?.creditApplicationId,
            creditApplicationResult = null,
            flowType = kycInterface.userInfoForBuryPoint?.type,
            isFinal = isFirstTwoModulesEqual(kycInterface),
            formStep = kycInterface.currentStep.toString(),
            hasFormStep = kycInterface.currentModule?.module == "PERSONAL_INFO",
            moduleName = kycInterface.currentModule?.module,
            businessLine = kycInterface.userInfoForBuryPoint?.businessLine
        )
        MainScope().launch {
            // Only AtomeHttpException carries a meta code; a null throwable or any other exception
            // falls to the generic failure toast at the end.
            if (throwable is AtomeHttpException) {
                when (throwable.meta.code) {
                    "PARAMETER_ERROR" -> {
                        // A parameter error with a null message shows nothing at all.
                        message?.let { ToastUtils.showToast(it, ToastType.FAIL) }
                    }

                    "OCR_SCAN_FAILED",
                    "IC_NUMBER_ERROR_BY_OCR",
                    "CREDIT_USED_EMAIL",
                    "IC_NUMBER_DO_NOT_MATCH_BY_ID_TYPE" -> onErrorSelf?.invoke(
                        throwable,
                        code,
                        message,
                        extra
                    )

                    "CREDIT_INVALID_AGE" -> {
                        // The under-age page is built from the configured web host.
                        WebViewActivity.Config.start(
                            ActivityUtils.getTopActivity(),
                            "/path/kyc_offline_web_view",
                            WebViewActivity.Config.Params(
                                "${AppEnv.getBaseUrl()}bnpl/under-age-error"
                            )
                        )
                    }

                    "KYC_FLOW_BREAK" -> {
                        // Records a debug action naming the module where the flow broke before the
                        // redirect is attempted; a null module is recorded as the text "null".
                        AnalyticsTracker.track(
                            action = ActionOuterClass.Action.ATOME_APP_DEBUG,
                            params = mapOf(
                                "rd_module_name" to kycInterface.currentModule?.module.toString(),
                                "rd_action" to "kyc_flow_break"
                            )
                        )
                        // The untyped extra is converted to JSON and back to turn it into
                        // KYCSubmitExtra. A null extra or a parse failure yields null rather than
                        // throwing.
                        val submitExtra = runCatching {
                            extra?.let { d ->
                                GsonUtils.fromJson<KYCSubmitExtra>(
                                    GsonUtils.toJson(d),
                                    KycSubmitExtraToken().type
                                )
                            }
                        }.getOrNull()

                        // A missing kycFlowExtra or redirectUrl leaves url null, so no deep link
                        // is attempted.
                        val url = submitExtra?.kycFlowExtra?.redirectUrl
                        val openedResult = url?.let {
                            // Only whether the deep-link result is null is checked here, not its
                            // value.
                            withContext(Dispatchers.Main) { deepLinkHandler.handleDeepLink(it) }
                        }
                        // Without a redirect URL, the server message is shown instead
                        if (openedResult == null) {
                            message?.let { ToastUtils.showToast(it, ToastType.FAIL) }
                            // endProcess runs in both branches. The only difference is whether the
                            // server message is shown as a toast.
                            endProcess.invoke()
                        } else {
                            endProcess.invoke()
                        }
                        return@launch
                    }
                    else -> {
                        // Codes reported by isGloballyHandledCode are left alone here. Every other
                        // unlisted code opens the popup that returns to the main route.
                        if (isGloballyHandledCode(throwable.meta.code)) {
                            return@launch
                        }

                        goToHomePage(message)
                    }
                }
            } else {
                ToastUtils.showToast(
                    ResourceUtils.getString(R.string.payment_request_middle_page_tv_status_fail),
                    ToastType.FAIL
                )
            }
        }
    }

    /**
     * Called by requestSubmit with autoNextModule left at true. Passing false skips only the
     * success submit-result event; module updates and onSuccess still happen.
     */
    fun handleSubmitSuccess(
        kycInterface: BaseKycInterface,
        processResult: CreditApplicationResult?,
        data: Any?,
        autoNextModule: Boolean = true,
        onSuccess: ((modules: List<CreditApplicationModule>?) -> Unit)? = null
    ) {
        // Same JSON round trip as the error path. If data is null or does not parse, trackBuryData
        // receives null.
        val extra = runCatching {
            data?.let { d ->
                GsonUtils.fromJson<KYCSubmitExtra>(
                    GsonUtils.toJson(d),
                    KycSubmitExtraToken().type
                )
            }
        }.getOrNull()

        // Sends whatever bury data the server returned with this step, before any module state
        // changes.
        KycAnalytics.trackBuryData(extra?.buryData)

        // Only the module group at nextModuleIndex is used. If processResult is null or the index is
        // out of range, this is null, the module update is skipped, and onSuccess receives null.
        val modulesFromRemote = processResult?.modules
            ?.getOrNull(kycInterface.nextModuleIndex)
            ?.map { KycDataMapper.toCreditApplicationModule(it) }
            ?.toMutableList()

        // updateModules runs first so that creditApplicationModules reflects the new group before
        // it is copied. The copy goes into an ArrayList because putSerializable needs a
        // Serializable list.
        modulesFromRemote?.let { mapModules ->
            kycInterface.updateModules(mapModules)
            kycInterface.creditApplicationModules?.let {
                kycInterface.arguments?.putSerializable("credit_application_module", ArrayList(it))
            }
        }
        kycInterface.userInfoForBuryPoint?.let {
            // userInfo is replaced even when the result carries none.
            it.userInfo = processResult?.userInfo
            // Like userInfo, this is overwritten with null when processResult is null.
            it.increaseCreditOrderId = processResult?.increaseCreditOrderId
        }
        // This is stored after userInfo and increaseCreditOrderId are set, so the arguments carry
        // the updated values.
        kycInterface.arguments?.putSerializable(
            "user_info_for_bury_point",
            kycInterface.userInfoForBuryPoint
        )
        // The flow-success event and the AppsFlyer event fire only when the first two inProgress
        // entries are equal.
        if (isFirstTwoModulesEqual(kycInterface)) {
            // The module count is read after updateModules, so it reflects the group just
            // received.
            KycAnalytics.trackFlowSuccess(
                kycInterface.userInfoForBuryPoint?.type,
                kycInterface.creditApplicationModules?.size,
                kycInterface.userInfoForBuryPoint?.businessLine
            )
            trackSubmitKycEvent(kycInterface)
        }

        if (autoNextModule) {
            // The success event reports the same step fields as the failure event and adds the
            // full processResult.
            val newResult = AnalyticsStatusMessage(
                status = EventOuterClass.StatusMessage.Status.Success
            )
            KycAnalytics.trackSubmitResult(
                callback = newResult,
                creditApplicationId = kycInterface.userInfoForBuryPoint?.creditApplicationId,
                creditApplicationResult = processResult,
                flowType = kycInterface.userInfoForBuryPoint?.type,
                isFinal = isFirstTwoModulesEqual(kycInterface),
                formStep = kycInterface.currentStep.toString(),
                hasFormStep = kycInterface.currentModule?.module == "PERSONAL_INFO",
                moduleName = kycInterface.currentModule?.module,
                businessLine = kycInterface.userInfoForBuryPoint?.businessLine
            )
        }

        // When checkShouldSuspend returns false, onSuccess runs at once. When it returns true,
        // onSuccess runs only from the callback, once the missing enum types were fetched (or
        // their fetch failed).
        if (!enumTypesHelper.checkShouldSuspend(arrayOf(listOf(kycInterface.enumType))) {
                    // Both calls pass the same modulesFromRemote, which may be null. onSuccess
                    // therefore runs exactly once per call whichever branch checkShouldSuspend
                    // takes.
                    onSuccess?.invoke(modulesFromRemote)
            }) onSuccess?.invoke(modulesFromRemote)
    }

    /**
     * Suspends until the submit flow finishes collecting. Running the collection on
     * Dispatchers.Main keeps every callback, including onSuccess and onErrorSelf, on the main
     * thread.
     */
    suspend fun requestSubmit(
        kycInterface: BaseKycInterface,
        applicationInfo: ApplicationInfo,
        onSuccess: ((modules: List<CreditApplicationModule>?) -> Unit)?,
        onErrorSelf: ((throwable: Throwable, code: String?, message: String?, data: Any?) -> Unit)?,
        endProcess: () -> Unit = {}
    ) {
        withContext(Dispatchers.Main) {
            // businessLine is null when the interface has no bury-point info, and it is passed to
            // the repository as is.
            processCreditApplicationRepo.submitByPaymentMethod(applicationInfo, kycInterface.userInfoForBuryPoint?.businessLine).asResource()
                .onStart { LoadingUtils.showLoading() }
                .onSuccessWithExtraAndMsg { result: CreditApplicationResult?, data: Any?, _ ->
                    handleSubmitSuccess(
                        kycInterface,
                        result,
                        data,
                        onSuccess = onSuccess
                    )
                }
                .onErrorWithExtra { exception, code, message, data ->
                    LoadingUtils.hideLoading()
                    // endProcess is handed through unchanged, so the caller's cleanup runs only
                    // when handleSubmitError reaches the KYC_FLOW_BREAK case.
                    handleSubmitError(kycInterface, exception, code, message, data, onErrorSelf, endProcess)
                }
                .collect()
        }
    }

}
