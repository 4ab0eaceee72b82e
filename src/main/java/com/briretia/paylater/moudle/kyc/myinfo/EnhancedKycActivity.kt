/*
 * Runs the screen of a KYC flow where the user starts MyInfo authorization through the Singpass
 * button. Flow state comes from a FlowEngine, whose flow id and current page id are read from
 * intent extras. User input and lifecycle changes become EnhancedKycAction dispatches. The view
 * model answers with EnhancedKycEffect events that open a Custom Tab, move on to the confirmation
 * page or show a dialog. The view model is told Resume and Pause as the activity enters and leaves
 * RESUMED. Back presses can pass through a KycBackPressedCallback that resets the launcher and
 * then finishes the activity.
 */
package com.briretia.paylater.moudle.kyc.myinfo

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvi.base.collectUiEvent
import com.briretia.commonbiz.mvi.base.flowOn
import com.briretia.commonbiz.utils.flows.BackPointMKManager
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.StringUtils
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.view.CommonPopup
import com.briretia.paylater.moudle.kyc.KycPageOnBackPressedCallback
import com.briretia.paylater.moudle.kyc.KycPreStorage
import com.briretia.paylater.moudle.kyc.KycPageOnBackPressedCallbackArgs
import com.briretia.paylater.moudle.kyc.KycPageNavigator
import com.briretia.paylater.moudle.kyc.task.FlowData
import com.briretia.paylater.moudle.kyc.task.FlowPageData
import flowengine.FlowEngine
import app.card.data.PaymentIntentHelper
import proto.ActionOuterClass
import proto.Page
import databinding.ActivityEnhancedKycBinding
import timber.log.Timber
import java.util.LinkedList
import javax.inject.Inject
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

@Route(path = "/path/enhancedkyc")
class EnhancedKycActivity : Hilt_EnhancedKycActivity() {

    /**
     * Lazy, so the intent extras are read on first use; during construction an Activity's intent
     * may not be set yet. A missing "flow_data_key" extra gives an empty flow id instead of null.
     */
    private val flowEngine: FlowEngine<FlowData> by lazy {
        FlowEngine(
            context = this,
            flowId = intent.getStringExtra("flow_data_key") ?: "",
            repository = KycPageNavigator(),
            dataStorage = KycPreStorage(),
        )
    }

    private val kycViewModel: EnhancedKycViewModel by viewModels()

    /**
     * Its reset() is called just before the activity finishes through the KYC back callback.
     */
    @Inject
    lateinit var paymentIntentHelper: PaymentIntentHelper

    /**
     * Looks up this page's entry in pageToModuleMap using the "flow_engine_page_id" extra. The
     * result is null when there is no flow data, no map or no entry for that id.
     */
    private fun getCurrentPageData(): FlowPageData? {
        val flowData = flowEngine.getData()
        return flowData?.pageToModuleMap?.get(intent.getStringExtra("flow_engine_page_id"))
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_enhanced_kyc
    }

    /** The back point, the loading overlay and the view model's effects, once the layout is bound. */
    override fun initData() {
        pushBackPointPath(intent.extras)
        observeUiState()
        getViewModel().collectUiEvent(this) { handleEvent(it) }
    }

    fun getViewModel(): EnhancedKycViewModel {
        return kycViewModel
    }

    /**
     * Runs only when the caller set KEY_IS_ADD_BACK_POINT and a back-point mode exists. The mode's
     * path is pushed onto the head of a copy of the stack, so [A, B] with mode path C becomes [C,
     * A, B]. The result is stored back through setData with a copied FlowData.
     */
    private fun pushBackPointPath(bundle: Bundle?) {
        if (isAddBackPoint()) {
            if (BackPointMKManager.getMode() == null) return
            val flowData = flowEngine.getData() ?: return
            val mutablePathStack =
                LinkedList(flowData.backPointPathStack ?: listOf()).apply {
                    push(BackPointMKManager.getMode()?.path)
                }
            flowEngine.setData(flowData.copy(backPointPathStack = mutablePathStack))
        }
    }

    /**
     * Defaults to false, so no back point is recorded unless the launching intent asks for one.
     */
    private fun isAddBackPoint(): Boolean {
        return intent.getBooleanExtra("KEY_IS_ADD_BACK_POINT", false)
    }

    override fun pageInfo(): PageInfo {
        return PageInfo(
            pageName = Page.PageName.GoToSingpass,
        )
    }

    /**
     * Shows or hides the loading overlay from the state's isLoading flag.
     */
    private fun observeUiState() {
        getViewModel().flowOn(this, EnhancedKycState::isLoading) {
            if (it) {
                LoadingUtils.showLoading(this@EnhancedKycActivity)
            } else {
                LoadingUtils.hideLoading(this@EnhancedKycActivity)
            }
        }
    }

    /**
     * repeatOnLifecycle restarts the block each time the activity reaches RESUMED and cancels it
     * when the activity drops below that state. Each resume therefore sends Resume, and the
     * finally block sends Pause. For example, opening the Custom Tab pauses this activity (Pause),
     * and returning to it sends Resume again.
     */
    private fun observePolling() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                getViewModel().sendAction(EnhancedKycAction.Resume)
                try {
                    // Stay suspended while resumed; pause is dispatched when the block is cancelled
                    awaitCancellation()
                } finally {
                    getViewModel().sendAction(EnhancedKycAction.Pause)
                }
            }
        }
    }

    /**
     * The tab hides the page title. If no app can handle the URL, ActivityNotFoundException is
     * only logged and the user sees nothing.
     */
    private fun openCustomTab(authUrl: String) {
        val builder = CustomTabsIntent.Builder().setShowTitle(false)
        val customTabsIntent = builder.build()
        try {
            customTabsIntent.launchUrl(this, Uri.parse(authUrl))
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
        }
    }

    /**
     * For myInfoState "xyz" the stored query is "type=BNPL&moduleType=MY_INFO&myInfoState=xyz". If
     * the flow data or its pageSharedData is null, nothing is stored but navigation is still
     * tried. A navigation failure is logged at debug level and swallowed.
     */
    private fun navigateToMyInfoConfirmation(myInfoState: String) {
        // Store the myInfoState in flow data for the confirmation page
        val flowData = flowEngine.getData()
        flowData?.pageSharedData?.put(
            "KEY_URL_QUERY",
            "type=BNPL&moduleType=MY_INFO&myInfoState=$myInfoState",
        )

        // Navigate to MY_INFO_CONFIRM page
        runCatching { flowEngine.navigate(ROUTE_MY_INFO_CONFIRM) }
            .onFailure { Timber.d(it, "Failed to navigate to MyInfo confirmation") }
    }

    private fun handleEvent(event: EnhancedKycEffect) {
        // Both failure effects show a single-button dialog titled with the effect's message, or a
        // generic error string when the message is null. The dialog cannot be cancelled and
        // dismisses itself when the button is tapped.
        when (event) {
            is EnhancedKycEffect.AuthorizationSuccess -> {
                // Open the authorization URL for MyInfo
                openCustomTab(event.url)
            }
            is EnhancedKycEffect.DataLoaded -> {
                // Navigate to MyInfo confirmation page
                navigateToMyInfoConfirmation(event.myInfoState)
            }
            is EnhancedKycEffect.AuthorizationFailure -> {
                // Show error message
                CommonPopup.Builder(this)
                    .setTitle(event.message ?: StringUtils.getString(
                        R.string.error_msg_something_went_wrong
                    ))
                    .setConfirmText(StringUtils.getString(R.string.got_it))
                    .setCancelable(false)
                    .show(this)
            }
            is EnhancedKycEffect.DataFailure -> {
                // Show error message
                CommonPopup.Builder(this)
                    .setTitle(event.message ?: StringUtils.getString(
                        R.string.error_msg_something_went_wrong
                    ))
                    .setConfirmText(StringUtils.getString(R.string.got_it))
                    .setCancelable(false)
                    .show(this)
            }
            // A cancelled authorization is shown as a network error with only an acknowledge
            // button.
            EnhancedKycEffect.AuthorizationCancelled -> {
                CommonPopup.Builder(this)
                    .setTitle(StringUtils.getString(R.string.general_network_error_popup))
                    .setConfirmText(StringUtils.getString(R.string.got_it))
                    .setCancelable(false)
                    .show(this)
            }
            // Asks the user to restart the process; no action is dispatched from this dialog.
            EnhancedKycEffect.DataNotFound -> {
                CommonPopup.Builder(this)
                    .setTitle(StringUtils.getString(R.string.enhanced_kyc_page_myinfo_authorization_failed))
                    .setContent(StringUtils.getString(R.string.enhanced_kyc_page_please_restart_process))
                    .setConfirmText(StringUtils.getString(R.string.enhanced_kyc_page_got_it))
                    .setCancelable(false)
                    .show(this)
            }
            // Retry dispatches Refresh so loading runs again. No listener is set for the cancel
            // button, so it only closes the dialog.
            EnhancedKycEffect.DataPending -> {
                CommonPopup.Builder(this)
                    .setTitle(StringUtils.getString(R.string.general_network_error_popup))
                    .setConfirmText(StringUtils.getString(R.string.retry))
                    .setCancelText(StringUtils.getString(R.string.paylater_cancel))
                    .setCancelable(false).setOnConfirmListener {
                        // Retry the data loading
                        getViewModel().sendAction(EnhancedKycAction.Refresh)
                    }
                    .show(this)
            }
        }
    }

    /**
     * KycBackPressedCallback.create may return null, and then no callback is added and the
     * dispatcher's default back handling applies. Its arguments come from the current page entry
     * and the flow data, and any of them may be null.
     */
    override fun initViewBinding(binding: ActivityEnhancedKycBinding) {
        val kycBackCallback = KycPageOnBackPressedCallback.createCallback(
            isHitManualSave = getCurrentPageData()
                ?.shouldRetainUser,

            args = KycPageOnBackPressedCallbackArgs(
                flowReferenceId = flowEngine.getData()?.flowReferenceId,
                resultCallback = flowEngine.getData()?.webResultCallback,
                moduleName = getCurrentPageData()?.module?.module,
                businessLine = flowEngine.getData()?.businessLine,
            ),
        )
        kycBackCallback?.let {
            // On back, the launcher is reset first and only then is the activity finished.
            it.setBackAction {
                paymentIntentHelper.clear().also {
                    finish()
                }
            }
            onBackPressedDispatcher.addCallback(it)
        }

        // Routes the title bar's back button through the dispatcher, so it gets the same KYC
        // callback as the system back gesture.
        binding.titleBar.setBackClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Tapping the button only tracks the click and opens SwitchManuallyDialog. Authorization
        // starts only from the dialog's confirm callback.
        binding.singpassButton.clickWithDebounce {
            AnalyticsTracker.trackAction(action = ActionOuterClass.Action.FillWithSingPassClick)
            SwitchManuallyDialog(this) {
                        AnalyticsTracker.trackAction(
                            action = ActionOuterClass.Action.SwitchManuallyDialogConfirm,
                            extras = mapOf(
                                "message" to StringUtils.getString(R.string.switch_back_atome)
                            )
                        )
                        getViewModel().sendAction(EnhancedKycAction.Authorize())
                    }
                .show()

            // Tracked right after show() is called, so the display event follows the click event.
            AnalyticsTracker.trackAction(
                action = ActionOuterClass.Action.SwitchManuallyDialogDisplay,
                extras = mapOf(
                    "message" to StringUtils.getString(R.string.switch_back_atome)
                )
            )
        }

        // Polling is hooked up here, once per setupBinding call, so Resume and Pause are sent from
        // the first resume onward.
        observePolling()

    }

    /**
     * Lays the window out full screen and turns on light status bars, which draws dark status bar
     * icons for a light background.
     */
    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        return false
    }

    companion object {

        /**
         * Route name passed to flowEngine.navigate when MyInfo data has loaded.
         */
        private const val ROUTE_MY_INFO_CONFIRM = "MY_INFO_CONFIRM"
    }
}
