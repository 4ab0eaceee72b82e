/*
 * Runs a KYC entry screen where the user either starts an external authorization or switches to
 * manual entry, linking view-model state and one-shot effects to dialogs, a custom tab and flow
 * navigation. A lazily built FlowEngine holds the shared flow data. The current page's
 * settings are looked up in that data by the page id taken from the intent. Start is sent
 * once the view is bound, and the back-point stack is updated at the same time. Effects arrive in
 * handleViewEvent and become dialogs, a browser tab for the returned URL, or a move to the confirmation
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
import com.briretia.paylater.moudle.kyc.KycPageNavigator
import com.briretia.paylater.moudle.kyc.KycPageOnBackPressedCallbackArgs
import com.briretia.paylater.moudle.kyc.task.FlowData
import com.briretia.paylater.moudle.kyc.task.FlowPageData
import java.util.LinkedList
import javax.inject.Inject
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.Page
import databinding.ActivityPersonalInfoEntryBinding
import timber.log.Timber
import flowengine.FlowEngine
import app.card.data.PaymentIntentHelper

@Route(path = "/path/personal")
class PersonalInfoEntryActivity : Hilt_PersonalInfoEntryActivity() {
    override fun getLayoutId(): Int = R.layout.activity_personal_info_entry

    /**
     * Runs once the layout is bound: sends Start, then, when the intent asks for a back point
     * and one exists, its path is pushed onto the front of a copy of the stack, and the copy is
     * written back through setData. For example, stack [b, a] with current point c becomes [c, b, a]. With no flow
     * data, nothing changes. Then the state and the effects are observed.
     */
    override fun initData() {
        viewModel.sendAction(PersonalInfoAction.Start)
        if (isAddBackPoint
            && BackPointMKManager.getMode() != null
        ) {
            flowController.getData()?.let { data ->
                val list = LinkedList<String?>(data.backPointPathStack.orEmpty())
                list.push(BackPointMKManager.getMode()?.path)
                flowController.setData(data.copy(backPointPathStack = list))
            }
        }
        observeUiState()
        viewModel.collectUiEvent(this) { handleViewEvent(it) }
    }

    override fun initViewBinding(binding: ActivityPersonalInfoEntryBinding) {
        bindViews(binding)
    }

    override fun pageInfo(): PageInfo = PageInfo(pageName = Page.PageName.PersonalInfoEntry)

    private val viewModel: PersonalInfoEntryViewModel by viewModels()

    /**
     * Built on first use, so the intent extras are read at that moment; a missing data key is
     * passed as an empty string rather than null.
     */
    private val flowController by lazy {
        FlowEngine<FlowData>(
            context = this,
            flowId = intent.getStringExtra("flow_data_key") ?: "",
            repository = KycPageNavigator(),
            dataStorage = KycPreStorage(),
        )
    }

    /**
     * Recomputed on every read: the page id from the intent is looked up in the flow data's page
     * map, giving null when either the flow data or that entry is absent.
     */
    private val currentPageData: FlowPageData?
        get() {
            val flowData = flowController.getData()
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

    /**
     * Each observer reacts to one slice of UiState: the loading flag shows or hides the loading
     * indicator, and the text resource id (0 until Start has chosen one) is turned into the
     * manual-entry link text.
     */
    private fun observeUiState() {
        viewModel.flowOn(this, PersonalInfoState::isLoading) { isLoading ->
            if (isLoading) {
                LoadingUtils.showLoading(this@PersonalInfoEntryActivity)
            } else {
                LoadingUtils.hideLoading(this@PersonalInfoEntryActivity)
            }
        }
        viewModel.flowOn(this, PersonalInfoState::labelRes) {
            if (it != 0) binding.manualEntryText.text = StringUtils.getString(it)
        }
    }

    private fun bindViews(binding: ActivityPersonalInfoEntryBinding) {
        val page = currentPageData
        val flowData = flowController.getData()

        // The factory may return null, in which case back presses get the dispatcher's default
        // handling; when a callback exists, confirming exit clears the launcher helper and closes
        // the screen.
        val backPressedCallback = KycPageOnBackPressedCallback.createCallback(
            page?.shouldRetainUser,
            KycPageOnBackPressedCallbackArgs(
                flowData?.flowReferenceId,
                flowData?.webResultCallback,
                page?.module?.module,
                flowData?.businessLine
            )
        )
        if (backPressedCallback != null) {
            backPressedCallback.setBackAction {
                paymentIntentHelper.clear()
                finish()
            }
            onBackPressedDispatcher.addCallback(backPressedCallback)
        }

        // Sending the toolbar back through the dispatcher makes it pass through the same callback
        // as the system back gesture.
        binding.titleBar.setBackClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // Tracks the click and shows a cancelable confirm dialog, then tracks that the dialog was
        // displayed right after show is called. Its confirm listener tracks the confirmation and
        // sends Authorize to the view model.
        binding.singpassButton.clickWithDebounce {
            AnalyticsTracker.trackAction(action = ActionOuterClass.Action.FillWithSingPassClick)
            SwitchManuallyDialog(this) {
                    AnalyticsTracker.trackAction(
                        action = ActionOuterClass.Action.SwitchManuallyDialogConfirm,
                        extras = mapOf("message" to StringUtils.getString(R.string.switch_back_atome))
                    )
                    viewModel.sendAction(PersonalInfoAction.Authorize())
                }
                .show()
            AnalyticsTracker.trackAction(
                action = ActionOuterClass.Action.SwitchManuallyDialogDisplay,
                extras = mapOf("message" to StringUtils.getString(R.string.switch_back_atome))
            )
        }
        // Clears any query left by an earlier confirmation navigation before opening the manual
        // page; navigation errors are swallowed by runCatching without being logged. The manual
        // way (PERSONAL_INFO_MANUALLY) is the flow's own steps here, so it opens the next page.
        binding.manualEntryText.clickWithDebounce {
            flowController.getData()?.pageSharedData?.put("KEY_URL_QUERY", null)
            AnalyticsTracker.trackAction(action = ActionOuterClass.Action.FillManuallyClick)
            runCatching {
                flowController.navigate()
            }
        }
        // Started during binding, so polling follows this screen's lifecycle from then on.
        observePolling()
    }

    // Polling runs only while the screen is resumed and stops when it leaves that state
    private fun observePolling() {
        // Each time the activity reaches RESUMED, Resume is sent and the block suspends.
        // When the activity drops below RESUMED, the block is cancelled and the finally sends
        // Pause, so every start is paired with that action, including on pause or destroy.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.sendAction(PersonalInfoAction.Resume)
                try {
                    awaitCancellation()
                } finally {
                    viewModel.sendAction(PersonalInfoAction.Pause)
                }
            }
        }
    }

    /**
     * Every effect gets its own reaction. All the dialogs ignore the back key but close on an
     * outside touch. Only DataPending offers a retry, which sends Refresh. The failure effects
     * fall back to a generic message when theirs is null.
     */
    private fun handleViewEvent(event: EnhancedKycEffect) {
        when (event) {
            EnhancedKycEffect.DataNotFound -> {
                CommonPopup.Builder(this)
                    .setTitle(
                        StringUtils.getString(R.string.enhanced_kyc_page_myinfo_authorization_failed)
                    )
                    .setContent(
                        StringUtils.getString(R.string.enhanced_kyc_page_please_restart_process)
                    )
                    .setConfirmText(
                        StringUtils.getString(R.string.enhanced_kyc_page_got_it)
                    )
                    .setCancelable(false)
                    .show()
            }

            EnhancedKycEffect.DataPending -> {
                CommonPopup.Builder(this)
                    .setTitle(
                        StringUtils.getString(R.string.general_network_error_popup)
                    )
                    .setConfirmText(
                        StringUtils.getString(R.string.retry)
                    )
                    .setCancelText(
                        StringUtils.getString(R.string.paylater_cancel)
                    )
                    .setCancelable(false)
                    .setOnConfirmListener {
                        viewModel.sendAction(PersonalInfoAction.Refresh)
                    }
                    .show()
            }

            EnhancedKycEffect.AuthorizationCancelled -> {
                CommonPopup.Builder(this)
                    .setTitle(
                        StringUtils.getString(R.string.general_network_error_popup)
                    )
                    .setConfirmText(
                        StringUtils.getString(R.string.got_it)
                    )
                    .setCancelable(false)
                    .show()
            }

            is EnhancedKycEffect.DataFailure -> {
                CommonPopup.Builder(this)
                    .setTitle(
                        event.message ?: StringUtils.getString(R.string.error_msg_something_went_wrong)
                    )
                    .setConfirmText(
                        StringUtils.getString(R.string.got_it)
                    )
                    .setCancelable(false)
                    .show()
            }

            is EnhancedKycEffect.AuthorizationFailure -> {
                CommonPopup.Builder(this)
                    .setTitle(
                        event.message ?: StringUtils.getString(R.string.error_msg_something_went_wrong)
                    )
                    .setConfirmText(
                        StringUtils.getString(R.string.got_it)
                    )
                    .setCancelable(false)
                    .show()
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
    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        WindowCompat.setDecorFitsSystemWindows(window, false)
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
        flowController.getData()?.pageSharedData?.put("KEY_URL_QUERY", query)
        runCatching {
            flowController.navigate("MY_INFO_CONFIRM")
        }.onFailure {
            Timber.d(it, "Failed to navigate to MyInfo confirmation")
        }
    }

    /**
     * Used by the exit confirmation to clear its state before the activity finishes.
     */
    @Inject
    lateinit var paymentIntentHelper: PaymentIntentHelper

    companion object
}
