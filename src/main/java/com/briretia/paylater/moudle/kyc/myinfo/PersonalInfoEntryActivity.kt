/*
 * Runs a KYC entry screen where the user either starts an external authorization or switches to
 * manual entry, linking view-model state and one-shot effects to dialogs, a custom tab and flow
 * navigation. A lazily built FlowController holds the shared flow data. The current page's
 * settings are looked up in that data by the page id taken from the intent. Init is dispatched
 * before the view binds, and the back-point stack is updated at the same time. Effects arrive in
 * onEvent and become dialogs, a browser tab for the returned URL, or a move to the confirmation
 * page with a query stored in shared data.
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
import com.briretia.commonbiz.mvi.base.observeState
import com.briretia.commonbiz.utils.flows.BackPointMKManager
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.StringUtils
import com.briretia.core.utils.debounceClick
import com.briretia.core.view.CommonDialog
import com.briretia.paylater.moudle.kyc.KycBackPressedCallback
import com.briretia.paylater.moudle.kyc.KycFlowDataStorage
import com.briretia.paylater.moudle.kyc.KycFlowEngine
import com.briretia.paylater.moudle.kyc.KycPageOnBackPressedCallbackArgs
import com.briretia.paylater.moudle.kyc.task.FlowPageData
import java.util.LinkedList
import javax.inject.Inject
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.Page
import databinding.ActivityPersonalInfoEntryBinding
import timber.log.Timber
import dialog.ConfirmDialog
import flow.FlowController
import launcher.KycFlowLauncher

@Route(path = "/path/personal")
class PersonalInfoEntryActivity :
    BaseMviActivity<PersonalInfoEntryViewModel, ActivityPersonalInfoEntryBinding, EnhancedKycEffect>() {
    override val layoutId: Int
        get() = R.layout.activity_personal_info_entry

    /**
     * Runs before binding. When the intent asks for a back point and one exists, its path is
     * pushed onto the front of a copy of the stack, and the copy is written back through
     * updateData. For example, stack [b, a] with current point c becomes [c, b, a]. With no flow
     * data, nothing changes.
     */
    override fun onPreInit(savedInstanceState: Bundle?) {
        dispatch(EnhancedKycAction.Init)
        if (isAddBackPoint
            && BackPointMKManager.currentBackPoint() != null
        ) {
            flowController.currentData?.let { data ->
                val list = LinkedList<String?>(data.backPointPathStack.orEmpty())
                list.push(BackPointMKManager.currentBackPoint()?.path)
                flowController.updateData(data.copy(backPointPathStack = list))
            }
        }
    }

    override fun onBindingReady(binding: ActivityPersonalInfoEntryBinding) {
        bindViews(binding)
    }

    override val analyticsPage: PageInfo
        get() = PageInfo(Page.PageName.PersonalInfoEntry)

    override val viewModel: PersonalInfoEntryViewModel by viewModels()

    /**
     * Built on first use, so the intent extras are read at that moment; a missing data key is
     * passed as an empty string rather than null.
     */
    private val flowController by lazy {
        FlowController(
            activity = this,
            dataKey = intent.getStringExtra("flow_data_key") ?: "",
            flowEngine = KycFlowEngine(),
            flowDataStorage = KycFlowDataStorage(),
        )
    }

    /**
     * Recomputed on every read: the page id from the intent is looked up in the flow data's page
     * map, giving null when either the flow data or that entry is absent.
     */
    private val currentPageData: FlowPageData?
        get() {
            val flowData = flowController.currentData
            val pageId = intent.getStringExtra("flow_engine_page_id")
            return flowData?.pageToModuleMap?.get(pageId)
        }

    /**
     * Defaults to false when the intent carries no such extra.
     */
    private val isAddBackPoint: Boolean
        get() {
            return intent.getBooleanExtra("KEY_IS_ADD_BACK_POINT", false)
        }

    override fun onEvent(event: EnhancedKycEffect) {
        handleViewEvent(event)
    }

    /**
     * Each observer reacts to one slice of UiState: the loading flag shows or hides the loading
     * indicator, and the text resource id is turned into the manual-entry link text.
     */
    override fun observeUiState() {
        viewModel.observeState(this, UiState::isLoading) { isLoading ->
            if (isLoading) {
                LoadingUtils.show(this@PersonalInfoEntryActivity)
            } else {
                LoadingUtils.hide(this@PersonalInfoEntryActivity)
            }
        }
        viewModel.observeState(this, UiState::manualEntryTextRes) {
            binding.manualEntryText.text = StringUtils.getString(it)
        }
    }

    private fun bindViews(binding: ActivityPersonalInfoEntryBinding) {
        val page = currentPageData
        val flowData = flowController.currentData

        // The factory may return null, in which case back presses get the dispatcher's default
        // handling; when a callback exists, confirming exit clears the launcher helper and closes
        // the screen.
        val backPressedCallback = KycBackPressedCallback.create(
            page?.shouldRetainUser,
            KycPageOnBackPressedCallbackArgs(
                flowData?.flowReferenceId,
                flowData?.webResultCallback,
                page?.module?.module,
                flowData?.businessLine
            )
        )
        if (backPressedCallback != null) {
            backPressedCallback.setOnExitConfirmed {
                paymentIntentHelper.clear()
                finish()
            }
            onBackPressedDispatcher.addCallback(backPressedCallback)
        }

        // Sending the toolbar back through the dispatcher makes it pass through the same callback
        // as the system back gesture.
        binding.toolbar.setBackClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Tracks the click and shows a cancelable confirm dialog, then tracks that the dialog was
        // displayed right after show is called. Its positive listener tracks the confirmation and
        // dispatches SwitchManually to the view model.
        binding.singPassButton.debounceClick {
            AnalyticsTracker.track(ActionOuterClass.Action.FillWithSingPassClick)
            ConfirmDialog.Builder(this)
                .setCancelable(true)
                .setPositiveListener(SwitchManuallyDialogListener(this) {
                    AnalyticsTracker.track(
                        ActionOuterClass.Action.SwitchManuallyDialogConfirm,
                        params = mapOf("message" to StringUtils.getString(R.string.switch_back_atome))
                    )
                    dispatch(EnhancedKycAction.SwitchManually())
                })
                .show()
            AnalyticsTracker.track(
                ActionOuterClass.Action.SwitchManuallyDialogDisplay,
                params = mapOf("message" to StringUtils.getString(R.string.switch_back_atome))
            )
        }
        // Clears any query left by an earlier confirmation navigation before opening the manual
        // page; navigation errors are swallowed by runCatching without being logged.
        binding.manualEntryText.debounceClick {
            flowController.currentData?.pageSharedData?.put("KEY_URL_QUERY", null)
            AnalyticsTracker.track(ActionOuterClass.Action.FillManuallyClick)
            runCatching {
                flowController.navigateToPage(
                    page = "PERSONAL_INFO_MANUALLY",
                )
            }
        }
        // Started during binding, so polling follows this screen's lifecycle from then on.
        observePolling()
    }

    // Polling runs only while the screen is resumed and stops when it leaves that state
    private fun observePolling() {
        // Each time the activity reaches RESUMED, PollingStarted is sent and the block suspends.
        // When the activity drops below RESUMED, the block is cancelled and the finally sends
        // PollingFailed, so every start is paired with that action, including on pause or destroy.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                dispatch(EnhancedKycAction.PollingStarted)
                try {
                    awaitCancellation()
                } finally {
                    dispatch(EnhancedKycAction.PollingFailed)
                }
            }
        }
    }

    /**
     * Every effect gets its own reaction. All the dialogs ignore the back key but close on an
     * outside touch. Only DataPending offers a retry, which dispatches Retry. The failure effects
     * fall back to a generic message when theirs is null.
     */
    private fun handleViewEvent(event: EnhancedKycEffect) {
        when (event) {
            EnhancedKycEffect.DataNotFound -> {
                CommonDialog.Builder(this)
                    .message(
                        StringUtils.getString(R.string.enhanced_kyc_page_myinfo_authorization_failed)
                    )
                    .description(
                        StringUtils.getString(R.string.enhanced_kyc_page_please_restart_process)
                    )
                    .positive(
                        StringUtils.getString(R.string.enhanced_kyc_page_got_it)
                    )
                    .cancelable(false)
                    .canceledOnTouchOutside(true)
                    .show(this)
            }

            EnhancedKycEffect.DataPending -> {
                CommonDialog.Builder(this)
                    .message(
                        StringUtils.getString(R.string.general_network_error_popup)
                    )
                    .positive(
                        StringUtils.getString(R.string.retry)
                    )
                    .negative(
                        StringUtils.getString(R.string.paylater_cancel)
                    )
                    .cancelable(false)
                    .canceledOnTouchOutside(true)
                    .onPositive {
                        dispatch(EnhancedKycAction.Retry)
                    }
                    .show(this)
            }

            EnhancedKycEffect.AuthorizationCancelled -> {
                CommonDialog.Builder(this)
                    .message(
                        StringUtils.getString(R.string.general_network_error_popup)
                    )
                    .positive(
                        StringUtils.getString(R.string.got_it)
                    )
                    .cancelable(false)
                    .canceledOnTouchOutside(true)
                    .show(this)
            }

            is EnhancedKycEffect.DataFailure -> {
                CommonDialog.Builder(this)
                    .message(
                        event.message ?: StringUtils.getString(R.string.error_msg_something_went_wrong)
                    )
                    .positive(
                        StringUtils.getString(R.string.got_it)
                    )
                    .cancelable(false)
                    .canceledOnTouchOutside(true)
                    .show(this)
            }

            is EnhancedKycEffect.AuthorizationFailure -> {
                CommonDialog.Builder(this)
                    .message(
                        event.message ?: StringUtils.getString(R.string.error_msg_something_went_wrong)
                    )
                    .positive(
                        StringUtils.getString(R.string.got_it)
                    )
                    .cancelable(false)
                    .canceledOnTouchOutside(true)
                    .show(this)
            }

            is EnhancedKycEffect.AuthorizationSuccess -> {
                // The URL comes from the view model's authorization result and is opened outside
                // the app.
                openCustomTab(event.url)
            }

            is EnhancedKycEffect.DataLoaded -> {
                // The state string from the loaded result is carried into the next page's query.
                navigateToMyInfoConfirmation(event.myInfoState)
            }
        }
    }

    /**
     * Returns false after turning on edge-to-edge drawing and dark status bar icons for a light
     * background.
     */
    override fun onPrepareWindow(savedInstanceState: Bundle?): Boolean {
        setEdgeToEdge(true)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        return false
    }

    /**
     * Opens the page in a custom tab with no title, using the dark color scheme. If no app can
     * handle the intent, the exception is logged and the screen stays as it is.
     */
    private fun openCustomTab(page: String) {
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(false)
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
            .build()

        try {
            customTabsIntent.launchUrl(this, Uri.parse(page))
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
        }
    }

    /**
     * Stores the query in the shared data under KEY_URL_QUERY before navigating. For example, a
     * state of abc gives type=BNPL&moduleType=MY_INFO&myInfoState=abc, and a null state is written
     * as the text null. A failed navigation is only logged at debug level.
     */
    private fun navigateToMyInfoConfirmation(myinfoState: String?) {
        val query = "type=BNPL&moduleType=MY_INFO&myInfoState=${myinfoState}"
        flowController.currentData?.pageSharedData?.put("KEY_URL_QUERY", query)
        runCatching {
            flowController.navigateToPage("MY_INFO_CONFIRM")
        }.onFailure {
            Timber.d(it, "Failed to navigate to MyInfo confirmation")
        }
    }

    /**
     * Used by the exit confirmation to clear its state before the activity finishes.
     */
    @Inject
    lateinit var paymentIntentHelper: KycFlowLauncher

    companion object
}
