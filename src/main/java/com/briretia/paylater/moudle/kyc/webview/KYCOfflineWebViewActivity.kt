/*
 * Hosts one web page of a multi-step KYC flow run by a FlowEngine. It loads the page's URL from
 * the current page's data and gives the page a custom JS bridge: the page can read flow context,
 * report submission results, update header and progress state, and jump back to the landing page.
 * The engine is built lazily from the intent's flow data key. currentPageData is looked up again
 * on every read, using the intent's page id, so it always reflects what the engine currently
 * stores. Successful submissions go to the injected KycSubmissionResponseHandler, which advances
 * through KYCFlowManager; errors are either shown as a toast or sent to the same handler. Flutter
 * method-channel calls are passed on to the injected AtomeMethodCallHandler. The card flow's page
 * (CardKYCOfflineWebViewActivity) is this page with its own onSubmitResult.
 */
package com.briretia.paylater.moudle.kyc.webview

import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import base.ActivityStackManager
import channel.MethodChannelBridge
import com.aac.step_bar_library.CustomProgressBar
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.flutter.AtomeMethodCallHandler
import com.briretia.commonbiz.network.OfflineKycObject
import com.briretia.commonbiz.network.OfflineKycExtraObject
import com.briretia.commonbiz.network.OfflineKycSubmitError
import com.briretia.commonbiz.network.OfflineKycSubmitResult
import com.briretia.commonbiz.network.OfflinePageEvent
import com.briretia.commonbiz.user.OCREntity
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.EventTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.network.data.ResponseMeta
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.utils.DimensionUtils
import com.briretia.core.utils.StringUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.setVisible
import com.briretia.core.utils.show
import com.briretia.paylater.EnumTypesHelper
import com.briretia.paylater.challenge.task.ChallengeFlowChecker
import com.briretia.paylater.moudle.kyc.KYCFlowManager
import com.briretia.paylater.moudle.kyc.KycPageNavigator
import com.briretia.paylater.moudle.kyc.KycPageOnBackPressedCallback
import com.briretia.paylater.moudle.kyc.KycPageOnBackPressedCallbackArgs
import com.briretia.paylater.moudle.kyc.KycPreStorage
import com.briretia.paylater.moudle.kyc.KycSubmissionResponseHandler
import com.briretia.paylater.moudle.kyc.KycWebViewConfig
import com.briretia.paylater.moudle.kyc.KycWebViewHolder
import com.briretia.paylater.moudle.kyc.task.FetchEnumTypesParam
import com.briretia.paylater.moudle.kyc.task.FetchEnumTypesTask
import com.briretia.paylater.moudle.kyc.task.FlowData
import com.briretia.paylater.moudle.kyc.task.FlowPageData
import com.briretia.paylater.widget.webview.ui.WebViewActivity
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.UiThemeMapper
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.WebViewCallback
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.WebViewProvider
import com.briretia.paylater.widget.webview2.bridge.HostBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.config.IWebViewConfig
import databinding.FragmentWebViewBinding
import flowengine.FlowEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import proto.ActionOuterClass
import timber.log.Timber
import wendu.dsbridge.CompletionHandler

/**
 * The activity implements MethodCallHandler itself so the Flutter bridge can be pointed at it, but
 * every call is handed straight to atomeMethodCallHandler.
 */
@Route(path = "/path/kyc_offline_web_view")
open class KYCOfflineWebViewActivity : Hilt_KYCOfflineWebViewActivity(),
    MethodChannel.MethodCallHandler {
    @Inject
    lateinit var kycSubmissionResponseHandler: KycSubmissionResponseHandler

    @Inject
    lateinit var jsBridgeFactory: JsBridgeFactory

    @Inject
    lateinit var enumTypesHelper: EnumTypesHelper

    @Inject
    lateinit var atomeMethodCallHandler: AtomeMethodCallHandler

    private val webViewModel: WebViewModel by viewModels()
    /**
     * lazy delays construction until first use, after the activity is attached and its intent can
     * be read; building it during field initialisation would read the intent too early.
     */
    private val flowEngine by lazy { createFlowEngine(this) }
    /**
     * Each read looks the page up again and yields null if the flow data, the page map or the
     * flow_engine_page_id extra is missing, so callers must handle null every time.
     */
    private val currentPageData: FlowPageData?
        get() = flowEngine.getData()?.pageToModuleMap?.get(intent.getStringExtra("flow_engine_page_id"))

    // Error codes that are only shown as a toast instead of being passed to the submission handler.
    private val blockingErrorCodes = setOf(
        "IC_NUMBER_ERROR_BY_OCR",
        "OCR_SCAN_FAILED",
        "CREDIT_USED_EMAIL",
        "IC_NUMBER_DO_NOT_MATCH_BY_ID_TYPE"
    )

    /**
     * The shared handler is attached before this activity is registered on the bridge; if the
     * bridge is null, no handler is set on it.
     */
    fun onMethodChannelReady(bridge: MethodChannelBridge?) {
        atomeMethodCallHandler.attach(this)
        bridge?.setHandler(this)
    }

    companion object {
        /**
         * A missing flow_data_key extra is passed as an empty key rather than null, so the engine
         * is always constructed.
         */
        private fun createFlowEngine(activity: KYCOfflineWebViewActivity): FlowEngine<FlowData> {
            return FlowEngine(
                activity,
                activity.intent.getStringExtra("flow_data_key") ?: "",
                KycPageNavigator(),
                KycPreStorage(),
            )
        }

        /**
         * The bridge handler created here holds the activity and the holder, so page callbacks can
         * read flow state and drive the same progress and header views that setupProgressBar
         * prepares.
         */
        private fun createWebViewConfig(
            activity: KYCOfflineWebViewActivity,
            holder: KycWebViewHolder,
            host: WebViewHost,
            provider: WebViewProvider
        ): IWebViewConfig {

            return KycWebViewConfig(
                host = host,
                provider = provider,
                viewModel = activity.webViewModel,
                jsBridgeFactory = activity.jsBridgeFactory,
                customBridgeHandler = object : HostBridgeCallback(host, activity.webViewModel) {
                    // Every field tolerates missing flow data and becomes null. The event's
                    // paymentId is filled from the tracker's session id, not from
                    // flowData.paymentId. currentSubPageNum falls back to "0" when there is no
                    // personal info page data; an index of 2 gives "2".
                    override fun getKycModuleInfo(): Any? {
                        val flowData = activity.flowEngine.getData()
                        return OfflineKycObject(
                            applicationInfo = OfflineKycExtraObject(
                                paymentId = flowData?.paymentId,
                                type = flowData?.creditApplicationFlow?.type,
                                creditApplicationId = flowData?.creditApplicationFlow?.creditApplicationId,
                                event = OfflinePageEvent(
                                    venture = EventTracker.getInstance().getVenture(),
                                    paymentId = EventTracker.getInstance().getSessionId(),
                                    actionId = null,
                                    lineType = null,
                                    currentStepNum = activity.flowEngine.getCurrentStep().toString(),
                                    currentSubPageNum = (activity.currentPageData?.personalInfoPageData?.personalInfoModuleIndex
                                        ?: 0).toString()
                                ),
                                moduleList = activity.enumTypesHelper.getModuleEnumTypes(activity.currentPageData?.module),
                                extra = flowData?.originalExtra
                            ),
                            dataTransparency = flowData?.userInfo?.dataTransparencyMap,
                            extraTransparency = activity.currentPageData?.module?.dataTransparencyMap
                        )
                    }

                    override fun submitKycModuleError(e: OfflineKycSubmitError) {
                        activity.onSubmitError(e)
                    }

                    // A submitted module goes to onSubmitResult, which a subclass can replace.
                    override fun submitKycModuleSuccess(result: OfflineKycSubmitResult) {
                        activity.onSubmitResult(result)
                    }

                    // The progress bar is shown only when state is 1 and the flow has more than
                    // one step; state 1 with a total of 1 still hides it. The mode value then
                    // picks which header is visible.
                    override fun updateKycUi(state: Int, mode: Int) {
                        activity.updateProgress(
                            state == 1 && activity.flowEngine.getTotalCount() > 1, holder
                        )
                        activity.applyViewMode(mode, holder)
                    }

                    // Only the RETURN_KYC_LANDING_PAGE value has an effect; any other value, the
                    // OCR entity and the handler are ignored here.
                    override fun gotoKycPage(s: String?, entity: OCREntity?, handler: CompletionHandler<Any?>) {
                        if (s == "RETURN_KYC_LANDING_PAGE") {
                            activity.lifecycleScope.launch {
                                AnalyticsTracker.trackEvent(ActionOuterClass.Action.AdditionalVerificationClick)
                                // runCatching absorbs failures from the enum fetch or from
                                // navigation, so an exception leaves this page open instead of
                                // crashing the app.
                                kotlin.runCatching {
                                    activity.flowEngine.getData()?.let { flowData ->
                                        flowData.pageToModuleMap?.get(activity.flowEngine.getCurrentPage()?.pageId)?.module
                                    }?.let { module ->
                                        FetchEnumTypesTask(activity.enumTypesHelper).execute(
                                            modules = listOf(module),
                                            fetchChain = FetchEnumTypesParam(bundleOf()),
                                        )
                                    }
                                    // The engine navigates first and the page is finished
                                    // afterwards on the main thread, so the flow has already moved
                                    // on when this activity closes.
                                    activity.flowEngine.navigate()
                                    withContext(Dispatchers.Main) {
                                        activity.finish()
                                    }
                                }
                            }
                        }
                    }
                }
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_web_view_default
    }

    override fun initData() {}

    override fun initViewBinding(binding: FragmentWebViewBinding) {
        // A missing reference id becomes an empty string, which the challenge check receives in
        // place of null.
        val respFlowReferenceId = flowEngine.getData()?.flowReferenceId ?: ""
        if (ChallengeFlowChecker.isChallengeFlow(respFlowReferenceId)) {
            ActivityStackManager.getInstance().add(this)
        }
        // A page opened outside a flow (the under-age page) loads the URL its "arguments" name.
        val baseUrl = flowEngine.getCurrentPage()?.webUrl
            ?: (intent.getSerializableExtra("arguments") as? WebViewActivity.Companion.WebViewArguments)?.loadUrl() ?: ""
        // remove consumes the stored query, so it is added to this page's URL once and later
        // readers of pageSharedData no longer see it.
        val queryStr = flowEngine.getData()?.pageSharedData?.remove("KEY_URL_QUERY") as? String
        // A base URL that already has a query, such as a=1, with q b=2 gets "&b=2". A base without
        // a query gets "?b=2". If q already contains '?', it is appended unchanged. A parse
        // failure counts as having no query.
        val querySuffix = queryStr?.takeIf { it.isNotEmpty() }?.let { q ->
            val uri = runCatching { Uri.parse(baseUrl) }.getOrNull()
            when {
                uri?.query?.isNotEmpty() == true -> "&$q"
                else -> if (q.contains("?")) q else "?$q"
            }
        } ?: ""
        val argument = Argument(
            loadURL = baseUrl + querySuffix,
            title = currentPageData?.webOfflinePageExtra?.title,
            uiTheme = currentPageData?.webOfflinePageExtra?.uiStyle
        )
        // One callback object serves both as the web view listener and inside the holder, so both
        // report to this activity.
        val bridgeCallback = WebViewBridge(this)
        val holder = KycWebViewHolder(binding.webViewLayout)
        // Setup runs before load, so the config factory and its custom bridge handler are in place
        // before the page starts talking to the bridge.
        binding.webViewLayout.setup(bridgeCallback, UiThemeMapper.from(argument.uiTheme)) { host, provider ->
            createWebViewConfig(this, holder, host, provider)
        }
        binding.webViewLayout.loadArgument(argument)
        binding.webViewLayout.setUiStyleCallback(object : WebViewCallback {

            // It always returns true, so the default back handling never runs; the page closes
            // only if the KYC back callback calls its finish action.
            override fun onBackPressed(): Boolean {
                Timber.d("KycPageOnBackPressedCallback handleBackPressed")
                val pageCallback = KycPageOnBackPressedCallback.createCallback(
                    isHitManualSave = currentPageData?.shouldRetainUser,
                    args = KycPageOnBackPressedCallbackArgs(
                        flowReferenceId = flowEngine.getData()?.flowReferenceId,
                        resultCallback = flowEngine.getData()?.webResultCallback,
                        moduleName = currentPageData?.module?.module,
                        businessLine = flowEngine.getData()?.businessLine
                    )
                )
                pageCallback.setBackAction {
                    finish()
                }
                pageCallback.handleOnBackPressed()
                return true
            }

            override fun onRetryClick() {
                binding.webViewLayout.reload()
            }
        })
        // progressBar is assigned here, so updateProgress and the bridge's page-state callback
        // depend on this having run first.
        setupProgressBar(holder)
    }

    private lateinit var progressBar: CustomProgressBar

    /**
     * The bar is styled in code and replaces any existing children of the holder's progress
     * container. Sizes are converted from dp, so spacing scales with screen density.
     */
    private fun setupProgressBar(holder: KycWebViewHolder) {
        progressBar = CustomProgressBar(this, null)
        progressBar.setCornerRadius(DimensionUtils.dp2px(5))
        progressBar.setItemGap(DimensionUtils.dp2pxF(8f))
        progressBar.setItemHeight(DimensionUtils.dp2pxF(4f))
        progressBar.setProgressColor(StringUtils.getColor(R.color.dark_black))
        progressBar.setSecondaryProgressColor(StringUtils.getColor(R.color.color_cfd2e3))
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        )
        layoutParams.leftMargin = DimensionUtils.dp2px(48)
        layoutParams.rightMargin = DimensionUtils.dp2px(48)
        progressBar.layoutParams = layoutParams
        progressBar.setPadding(0, DimensionUtils.dp2px(8), 0, DimensionUtils.dp2px(8))

        // The container is shown first; updateProgress at the end then sets its final visibility.
        holder.progressContainer()?.let { group ->
            group.show()
        }
        holder.progressContainer()?.removeAllViews()
        holder.progressContainer()?.addView(progressBar)
        // Initial visibility requires a known current index (not -1) and more than one step in the
        // flow.
        updateProgress(flowEngine.getCurrentIndex() != -1 && flowEngine.getTotalCount() > 1, holder)
    }

    /**
     * A mode of 1 shows the header container and hides the header view; any other value does the
     * reverse.
     */
    private fun applyViewMode(mode: Int, holder: KycWebViewHolder) {
        val showContainer = (mode == 1)
        holder.headerContainer()?.setVisible(showContainer)
        holder.headerView()?.setVisible(!showContainer)
    }

    /**
     * Total count and current index are read from the engine on each call, so the bar follows
     * whatever step the engine reports now. The index is paired with 1f for setProgress.
     */
    private fun updateProgress(visible: Boolean, holder: KycWebViewHolder) {
        progressBar.setTotalCount(flowEngine.getTotalCount())
        progressBar.setProgress(flowEngine.getCurrentIndex() to 1f)
        progressBar.setVisible(visible)
        holder.progressContainer()?.setVisible(visible)
    }

    /**
     * The throwable is used only for the isAtomeHttpException flag. A null or empty code, or the
     * code "SUCCESS", gives a plain Throwable; any other code gives an AtomeHttpException. For
     * example, "CREDIT_USED_EMAIL" skips the handler and only shows a toast, and shows nothing if
     * there is no message.
     */
    open fun onSubmitError(e: OfflineKycSubmitError?) {
        val throwable = if (e?.code.isNullOrEmpty()) {
            Throwable(e?.message)
        } else {
            if (e?.code != "SUCCESS") AtomeHttpException(responseMeta = ResponseMeta(e?.code, e?.message, null)) else Throwable(
                e?.message
            )
        }

        if (blockingErrorCodes.contains(e?.code)) {
            e?.message?.let { message ->
                ToastUtils.showToast(message, ToastType.FAIL)
            }
        } else {
            // Non-blocking errors go to the shared handler together with the page's extra text, so
            // it can decide how the error is shown.
            lifecycleScope.launch {
                kycSubmissionResponseHandler.handleSubmitError(
                    flowEngine = flowEngine,
                    currentPageData = currentPageData,
                    isAtomeHttpException = throwable is AtomeHttpException,
                    code = e?.code,
                    message = e?.message,
                    jsBridgeToast = e?.extra,
                )
            }
        }
    }

    /**
     * Work runs in lifecycleScope, so the handler's suspend work is tied to the activity's
     * lifetime. If the engine has no flow data, nothing happens. The trailing lambda is how the
     * handler moves the flow to the next page.
     */
    open fun onSubmitResult(result: OfflineKycSubmitResult?) {
        lifecycleScope.launch {
            flowEngine.getData()?.let { flowData ->
                kycSubmissionResponseHandler.handleSubmitSuccess(
                    result?.submitResult,
                    result?.submitResultExtra,
                    flowEngine,
                    currentPageData,
                    false
                ) {
                    KYCFlowManager.nextPage(flowEngine, this@KYCOfflineWebViewActivity)
                }
            }
        }
    }

    /** Whether this page runs in the card flow: the flow's business line is the config's card type. */
    fun isCardFlow(): Boolean = BridgeManager.getInstance().getAppConfig().isCardType(flowEngine.getData()?.businessLine)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        atomeMethodCallHandler.onMethodCall(call, result)
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        return false
    }
}
