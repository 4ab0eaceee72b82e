/*
 * Home screen for a user without a merchant. It shows scan and start controls based on credit
 * status, an error layout with pull-to-refresh, a campaign floating button and queued popups.
 * Credit data arrives from this fragment's own view model and from the activity-shared main view
 * model, and both feed updateCreditStatus and setErrorLayoutVisible. Page show and hide are pushed
 * onto the lifecycle as ON_START and ON_STOP, so observers owned by this fragment only receive
 * updates while the page is shown. Start and scan taps branch on credit status and payment config,
 * ask for camera permission where needed, then route to the scan page.
 */
package com.briretia.paylater.moudle.main.ui

import databinding.FragmentHomeNoMerchantBinding
import android.Manifest
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieDrawable
import com.alibaba.android.arouter.launcher.ARouter as RouterFacade
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.network.FloatingButton
import com.briretia.commonbiz.permission.AtomePermission
import com.briretia.commonbiz.user.UserInfo
import com.briretia.core.analytics.PageInfo
import com.briretia.core.analytics.trackEvent
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.network.vo.Status
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.setVisible
import com.briretia.paylater.helper.popup.HomePopupHelper
import com.briretia.paylater.moudle.main.ui.viewModel.MainViewModel
import com.briretia.paylater.moudle.main.ui.viewModel.NoMerchantHomeViewModel
import com.briretia.paylater.moudle.paymentService.PaymentServiceNavigator
import com.briretia.paylater.utils.showPermissionSettingsDialog
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.Page
import timber.log.Timber
import app.card.data.PaymentIntentHelper
import com.briretia.commonbiz.network.FlowParams
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Hilt injects the three lateinit helpers below, so they must not be read before the fragment is
 * attached.
 */
@AndroidEntryPoint
class NoMerchantHomeFragment : Hilt_NoMerchantHomeFragment() {
    /**
     * Popups are queued here under key 1000 in onShow, and every queued popup is shown whenever
     * the fragment is visible and resumed.
     */
    @Inject
    lateinit var homePopupHelper: HomePopupHelper

    @Inject
    lateinit var globalConfigUtil: GlobalConfigUtil

    /**
     * Only used to start the credit application flow for users whose status is UN_APPLIED.
     */
    @Inject
    lateinit var paymentIntentHelper: PaymentIntentHelper

    companion object {}

    override fun getLayoutId() = R.layout.fragment_home_no_merchant

    /**
     * Scoped to this fragment; it holds the showing flag, the pending popup data, the cached user
     * info, and the credit and floating-button LiveData.
     */
    private val noMerchantHomeViewModel by viewModels<NoMerchantHomeViewModel>()
    /**
     * Scoped to the activity, so it is shared with other fragments of the same activity;
     * pull-to-refresh reloads its statuses.
     */
    private val mainViewModel: MainViewModel by activityViewModels()

    /**
     * Set in initViewBinding; updateCreditStatus and the button helpers read it, so calling them
     * before that throws.
     */
    lateinit var binding: FragmentHomeNoMerchantBinding

    override fun initData() {

    }

    // Mirror the show/hide state of the page onto the fragment lifecycle
    override fun onHide() {
        super.onHide()
        (lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onShow() {
        super.onShow()
        (lifecycle as LifecycleRegistry).handleLifecycleEvent(Lifecycle.Event.ON_START)
        noMerchantHomeViewModel.setShowing(true)
        // The pending popup is used only once: the flag is cleared before the coroutine starts, so
        // a later onShow cannot queue it again.
        if (noMerchantHomeViewModel.needShowPopup()) {
            noMerchantHomeViewModel.setNeedShowPopup(false)
            lifecycleScope.launch {
                // The stored popup data is queued under key 1000, shown by that key, and then
                // cleared from the view model.
                homePopupHelper.addPopup(1000, noMerchantHomeViewModel.getPopupData())
                homePopupHelper.showPopup(1000)
                noMerchantHomeViewModel.setPopupData(null)
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // launchWhenResumed waits until the fragment is resumed, so revealing it while paused
            // delays the popups until onResume.
            lifecycleScope.launchWhenResumed { homePopupHelper.showPopups(requireActivity()) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Covers a resume while already visible; a hidden fragment shows no popups here.
        if (!isHidden) {
            lifecycleScope.launchWhenResumed { homePopupHelper.showPopups(requireActivity()) }
        }
    }

    override fun initViewBinding(binding: FragmentHomeNoMerchantBinding) {
        this@NoMerchantHomeFragment.binding = binding

        binding.also {
            it.vm = noMerchantHomeViewModel
            // The logo width is the status bar height plus 24dp. For example, at density 3.0, 24dp
            // is 72px, so a 72px status bar gives 144px.
            ResourceUtils.setConstraintWidth(binding.ivLogo, globalConfigUtil.getStatusBarHeight() + SizeUtils.dp2px(24f))
            // Tapping the error layout calls autoRefresh, which fires the refresh listener below
            // and so reloads the main view model's statuses.
            binding.errorLayout.binderErrorLayout.setOnClickListener { _ ->
                binding.refreshLayout.autoRefresh()
            }
            binding.tvAddScan.setOnClickListener {
                requestCameraPermission()
            }
            binding.tvStart.setOnClickListener {
                onStartClick()
            }
        }

        //Observe Credit Status
        noMerchantHomeViewModel.getCreditLiveData().observe(this) { resource ->
            when (resource.status) {
                // Loading and any other status fall to the empty else branch and change nothing on
                // screen.
                Status.SUCCESS -> {
                    updateCreditStatus(resource.data as UserInfo?)
                    setErrorLayoutVisible(false)
                }
                Status.FAILED -> {
                    setErrorLayoutVisible(true)
                }
                else -> {
                }
            }
        }

        // Same handling as the credit observer, but it also ends the refresh indicator;
        // finishRefresh(false) marks the refresh as failed.
        mainViewModel.getStatusesLiveData().observe(this) { resource ->
            when (resource.status) {
                Status.SUCCESS -> {
                    updateCreditStatus(resource.data as UserInfo?)
                    setErrorLayoutVisible(false)
                    binding.refreshLayout.finishRefresh()
                }
                Status.FAILED -> {
                    setErrorLayoutVisible(true)
                    binding.refreshLayout.finishRefresh(false)
                }
                else -> {
                }
            }
        }

        binding.refreshLayout.setOnRefreshListener {
            mainViewModel.refreshStatuses()
        }

        // Renders from the cached user info at once, before any LiveData emits. Null info takes
        // the else branch, which hides the tip and enables the buttons.
        updateCreditStatus(noMerchantHomeViewModel.getUserInfo())

        dataBinding.tvFloatingButton.setOnClickListener {
            onFloatingButtonClick()
        }

        // The observer is registered before getCampaignFloatingButton is called on the next
        // statement.
        noMerchantHomeViewModel.getFloatingButtonLiveData()
            .observe(this) { onFloatingButtonChanged(it) }

        noMerchantHomeViewModel.getCampaignFloatingButton()
    }

    private fun updateCreditStatus(userInfo: UserInfo?) {
        // The scan container is hidden on every status update, whatever the status.
        binding.scanContainer.setVisible(false)
        // A null user or null creditInfoNewFlow falls to else, the same as any unlisted status.
        when (userInfo?.creditInfoNewFlow?.status) {
            "BLOCKED" -> {
                //blocked
                binding.tvUnableScanTip.setVisible(true)
                // An overdue blocked account gets the account-blocked tip; otherwise the tip is a
                // "* "-prefixed message formatted with the hotline from the app bridge.
                binding.tvUnableScanTip.text = if (userInfo.creditInfoNewFlow?.isOverdue == true){
                    getString(R.string.tip_account_blocked)
                } else {
                    "* " + ResourceUtils.getString(R.string.blocked_info_title_toast, BridgeManager.getInstance().appBridge().getHotline())
                }

                disableButtons()
            }
            "AUDITING" -> {
                //auditing
                binding.tvUnableScanTip.setVisible(true)
                binding.tvUnableScanTip.text = ResourceUtils.getString(R.string.prompt_account_auditing)

                disableButtons()
            }
            else -> {
                binding.tvUnableScanTip.setVisible(false)
                enableButtons()
            }
        }
    }

    /**
     * Only the scan entry views are disabled; tvStart and the floating button stay clickable.
     */
    private fun disableButtons() {
        binding.tvAddScan.isEnabled = false
        binding.scanIcon.isEnabled = false
        binding.scanTitle.isEnabled = false
    }

    private fun enableButtons() {
        binding.tvAddScan.isEnabled = true
        binding.scanIcon.isEnabled = true
        binding.scanTitle.isEnabled = true
    }

    /**
     * The last button shown with a resource URL; onFloatingButtonClick reads it and does nothing
     * while it is still null.
     */
    private var floatingButton: FloatingButton? = null;

    /**
     * A null emission is ignored, so whatever button was shown before stays on screen.
     */
    private fun onFloatingButtonChanged(data: FloatingButton?) {
        if (data != null) {
            showCampaignButton(data)
        }
    }

    private fun showCampaignButton(data: FloatingButton) {
        val resourceUrl = data.resourceUrl
        // With no resource URL nothing is tracked or changed, and floatingButton keeps its earlier
        // value.
        if (resourceUrl != null) {
            floatingButton = data
            trackEvent(
                action = ActionOuterClass.Action.CampaignFloatButtonDisplay,
                pageInfo = pageInfo,
                extras = mapOf("id" to data.id, "displayName" to data.name)
            )
            val resourceType = data.resourceType

            // IMAGE loads into the image view with Glide. LOTTIE plays an animation that loops
            // forever, reversing each pass. Any other type makes both views visible without
            // loading anything.
            if (resourceType == "IMAGE") {
                dataBinding.ivCampaignButton.setVisible(true)
                dataBinding.lavCampaignButton.setVisible(false)
                Glide.with(this).load(resourceUrl).into(dataBinding.ivCampaignButton)
            } else if (resourceType == "LOTTIE") {
                dataBinding.ivCampaignButton.setVisible(false)
                dataBinding.lavCampaignButton.setVisible(true)
                dataBinding.lavCampaignButton.setAnimationFromUrl(resourceUrl)
                dataBinding.lavCampaignButton.repeatCount = LottieDrawable.INFINITE
                dataBinding.lavCampaignButton.repeatMode = LottieDrawable.REVERSE
                dataBinding.lavCampaignButton.playAnimation()
            } else {
                dataBinding.ivCampaignButton.setVisible(true)
                dataBinding.lavCampaignButton.setVisible(true)
            }
        }
    }

    private fun onFloatingButtonClick() {
        floatingButton?.let {
            noMerchantHomeViewModel.onFloatingButtonClick(it)
        }
    }

    private fun setErrorLayoutVisible(isVisible: Boolean) {
        if (isVisible) {
            // The error state also hides the empty and scan views. Clearing the error only hides
            // the error layout and restores neither of them.
            dataBinding.rlErrorLayout?.setVisible(true)
            dataBinding.flEmpty?.setVisible(false)
            dataBinding.scanContainer?.setVisible(false)
        } else {
            dataBinding.rlErrorLayout?.setVisible(false)
        }
    }

    private fun onStartClick() {
        val userInfo = noMerchantHomeViewModel.getUserInfo()
        val status: String? = userInfo?.creditInfoNewFlow?.status
        // Stays false when paymentConfig is null, so that user is treated as having no usable
        // payment method.
        var hasUsablePaymentMethod = false
        userInfo?.paymentConfig?.let {
            hasUsablePaymentMethod = it.hasUsablePaymentMethod(true)
        }
        // A null status does nothing here; only the StartClick event at the end is tracked.
        if (status != null) {
            when (status) {
                "UN_APPLIED" -> {
                    // A user who has not applied starts the credit application: its flow comes
                    // from the backend and its first step opens.
                    viewLifecycleOwner.lifecycleScope.launch {
                        paymentIntentHelper.startKycFlow("", "HOME", FlowParams(source = "HOME"))
                    }
                }
                else -> {
                    // The payment method check comes before the status check. For example, NORMAL
                    // with no usable method goes to the payment route, while BLOCKED with a usable
                    // method does nothing but track StartClick.
                    if (!hasUsablePaymentMethod) {
                        trackEvent(
                                action = ActionOuterClass.Action.GetMeReadyClick
                        )
                        PaymentServiceNavigator.getPaymentRouteService().onDirectPaymentRouter(
                                extraMap = bundleOf(
                                        "showProgressBar" to true
                                )
                        )
                    } else if ("NORMAL" == status) {
                        // The new scanner page is opened without asking for camera permission
                        // here; otherwise the camera is asked for before the same page opens.
                        if (BridgeManager.getInstance().appBridge().supportNewScannerPage()) {
                            Timber.d("navigator /path/newScan")
                            RouterFacade.getInstance().build("/path/newScan").navigation()
                        } else {
                            AtomePermission.request(
                                    this,
                                    listOf(Manifest.permission.CAMERA),
                                    onDenied = {
                                        showCameraPermissionDeniedToast()
                                    },
                                    onPermanentlyDenied = {
                                        showCameraPermissionSettings()
                                    },
                                    onGranted = {
                                        navigateToScan()
                                    }
                            )
                        }
                    }
                }
            }
        }

        // Tracked on every tap, including taps where nothing else happens.
        trackEvent(pageInfo = pageInfo, action = ActionOuterClass.Action.StartClick)
    }

    private fun requestCameraPermission() {
        // Tracks the tap and then asks for the camera with no status check; only the disabled
        // state set by updateCreditStatus blocks blocked or auditing users.
        trackEvent(pageInfo = pageInfo, action = ActionOuterClass.Action.ScanCodeClick)
        AtomePermission.request(
                this,
                listOf(Manifest.permission.CAMERA),
                onDenied = {
                    showCameraPermissionDeniedToast()
                },
                onPermanentlyDenied = {
                    showCameraPermissionSettings()
                },
                onGranted = {
                    navigateToScan()
                }
        )
    }

    fun showCameraPermissionDeniedToast() {
        Toast.makeText(context, R.string.camera_permission_denied_hint, Toast.LENGTH_SHORT).show()
    }

    fun showCameraPermissionSettings() {
        // A permanent denial shows a short toast, then a dialog that opens the app's permission
        // settings.
        Toast.makeText(context, R.string.camera_permission_never_ask_hint, Toast.LENGTH_SHORT).show()
        requireContext().showPermissionSettingsDialog(
            R.string.request_camera_title,
            R.string.camera_open_seting
        )
    }

    fun navigateToScan() {
        Timber.d("navigationTo /path/newScan")
        // Shared by both permission flows once the camera is granted; it opens the same route as
        // the new-scanner branch in onStartClick.
        RouterFacade.getInstance().build("/path/newScan").navigation(null)
    }

    override fun getAnalyticsPage(): PageInfo {
        // Reports this screen to analytics as the Home page.
        return PageInfo(Page.PageName.Home)
    }
}
