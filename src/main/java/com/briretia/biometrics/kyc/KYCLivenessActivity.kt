/*
 * Runs the facial liveness step of a KYC flow and then submits the credit application with the
 * resulting liveness id. During setup it picks one of two paths: a web landing fragment that
 * reports back through a fragment result, or the guide view with liveness started at once.
 * LivenessViewModel pushes license status, loading, error messages and upload outcome through
 * LiveData observers, which drive the UI. A successful upload calls onLivenessIdReady, which
 * submits through KycViewModel and passes the outcome to ProcessKycResultHandle. initViewBinding
 * prepares the window and toolbar, and initData then chooses the path and registers the observers.
 */
package com.briretia.biometrics.kyc

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.biometrics.R
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.network.ApplicationInfo
import com.briretia.commonbiz.network.LivenessDataUploadReq
import com.briretia.core.analytics.AnalyticsPage
import appcontext.AppContainer
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.utils.setMarginTop
import com.briretia.core.view.CommonPopup
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.DimensionUtils
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.gone
import com.briretia.core.utils.showToast
import com.briretia.core.utils.visibleOrGone
import com.briretia.core.view.showCommonPopup
import com.briretia.paylater.moudle.kyc.ProcessKycResultHandle
import com.briretia.paylater.moudle.kyc.KycViewModel
import com.briretia.paylater.moudle.kyc.landingpage.KycLandingPageOfflineFragment
import com.briretia.paylater.widget.webview.common.AbstractWebFragment
import databinding.ActivityKycBinding
import javax.inject.Inject
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import app.card.data.PaymentIntentHelper
import proto.Page

/**
 * The ARouter path lets other modules open this screen by that string, and the Hilt-generated base
 * class supplies binding and the hooks overridden below.
 */
@Route(path = "/liveness/KYCLivenessActivity")
class KYCLivenessActivity : Hilt_KYCLivenessActivity() {

    /**
     * Both view models are scoped to this activity, so they outlive configuration changes, and
     * kycViewModel also overrides a property declared by the base class.
     */
    override val kycViewModel by viewModels<KycViewModel>()
    val livenessViewModel by viewModels<LivenessViewModel>()

    @Inject
    lateinit var paymentIntentHelper: PaymentIntentHelper

    @Inject
    lateinit var globalConfigUtil: GlobalConfigUtil

    @Inject
    lateinit var processKycResultHandle: ProcessKycResultHandle

    override fun pageInfo(): AnalyticsPage = AnalyticsPage(Page.PageName.FacialVerification)

    /**
     * The lambda only clears the payment intent helper, and when it runs is up to the base class.
     */
    override val leaveCallback: (() -> Unit)? = {
        paymentIntentHelper.clear()
    }
    /**
     * Finds the fragment by the class-name tag that showFacialVerificationPage commits with, and
     * does nothing when initData skipped the landing page.
     */
    private fun removeLandingFragment() {
        val fragment = supportFragmentManager
            .findFragmentByTag(KycLandingPageOfflineFragment::class.java.name)
        if (fragment != null) {
            supportFragmentManager
                .beginTransaction()
                .remove(fragment)
                .commit()
        }
    }

    /**
     * "SUCCESS" swaps the guide for the content and starts the liveness view, "LICENSE_EXPIRE"
     * shows a device-time reminder popup, and any other value, null included, only shows a failure
     * toast.
     */
    private fun handleLivenessStatus(status: String?) {
        when (status) {
            "SUCCESS" -> {
                binding.includeLivenessGuide.root.visibility = View.GONE
                binding.includeLivenessContent.root.visibility = View.VISIBLE
                setLivenessView()
            }
            "LICENSE_EXPIRE" -> {
                val title = ResourceUtils.getString(R.string.general_service_unavailable)
                CommonPopup.Builder(this)
                    .setTitle(title)
                    .setContent(ResourceUtils.getString(R.string.liveness_device_time_reminder))
                    .setConfirmText(ResourceUtils.getString(R.string.got_it))
                    .show(this)
            }
            else -> {
                getString(R.string.string_liveness_verifying_failed).showToast()
            }
        }
    }

    private fun handleLoading(isLoading: Boolean) {
        if (isLoading) {
            LoadingUtils.showLoading(this)
        } else {
            LoadingUtils.hideLoading(this)
        }
    }

    /**
     * Null and empty messages are ignored, so an observer firing with a blank value shows no
     * toast.
     */
    private fun showErrorToast(message: String?) {
        message?.let {
            if (it.isNotEmpty()) {
                it.showToast(ToastType.FAIL)
            }
        }
    }

    /**
     * Null means no upload result yet; false offers a retry that re-sends the base class's
     * livenessId and imageSequence, using empty values when they are null.
     */
    private fun handleUploadResult(success: Boolean?) {
        success ?: return
        if (success) {
            onLivenessIdReady(livenessId)
        } else {
            showDetectFailure(
                ResourceUtils.getString(R.string.liveness_failed_upload),
                ResourceUtils.getString(R.string.general_liveness_check_network_and_try_again)
            ) {
                onImageSequence(livenessId.orEmpty(), imageSequence.orEmpty())
            }
        }
    }

    private fun handleFragmentResult(requestKey: String, bundle: Bundle) {
        // Because of the short circuit, handleGoBack is only called when the flag is set, and the
        // activity finishes if it returns false; key_action is still read afterwards.
        if (bundle.getBoolean("canNotHandleGoBack", false) && !handleGoBack()) {
            finish()
        }

        when (bundle.getString("key_action")) {
            "next" -> {
                removeLandingFragment()
                binding.includeLivenessContent.root.visibility = View.VISIBLE
                // Start the liveness view once the page is resumed, unless a liveness id already exists
                lifecycleScope.launch {
                    // The block runs again every time the activity returns to RESUMED and is
                    // cancelled when it drops below that state.
                    repeatOnLifecycle(Lifecycle.State.RESUMED) {
                        if (livenessId == null) {
                            setLivenessView()
                        }
                    }
                }
            }
        }
    }

    /**
     * The fixed "KYC" order type tags this upload, and its outcome comes back through
     * uploadFinished to handleUploadResult.
     */
    override fun onImageSequence(livenessId: String, imageSequence: List<Map<Any, Any>>) {
        livenessViewModel.uploadImageSequence(
            LivenessDataUploadReq(
                livenessId = livenessId,
                seqOrderType = "KYC",
                imageSequence = imageSequence
            )
        )
    }

    /**
     * Only forwards to the view model, and no activity state changes here.
     */
    override fun onDeviceCheckPassed() {
        livenessViewModel.clickNext()
    }

    override fun initData() {
        super.initData()

        // The result is nullable, so null counts as no landing page, and on that path the content
        // view stays as it is until the fragment reports "next".
        if (kycViewModel.shouldShowLandingPage() == true) {
            binding.includeLivenessGuide.root.visibility = View.GONE
            showFacialVerificationPage()
        } else {
            // Liveness starts before the observers below are registered, which is fine because
            // LiveData hands the latest value to an observer once it becomes active.
            livenessViewModel.startLiveness()
            initGuideView(binding.includeLivenessGuide)
            binding.includeLivenessContent.root.visibility = View.GONE
        }

        kycViewModel.pageTitle()?.let { binding.toolBar.setTitle(it) }
        binding.toolBar.setTotalProgress(kycViewModel.getTotalProgress())
        // Current progress is paired with 1f before it is passed to the toolbar.
        binding.toolBar.setProgress(kycViewModel.getCurrentProgress() to 1f)
        binding.toolBar.setProgressVisible(!kycViewModel.isProgressHidden())
        // The container sits 28dp below the toolbar when the progress bar is hidden and 8dp below
        // it otherwise.
        binding.includeLivenessContent.flLivenessContainer.setMarginTop(
            DimensionUtils.dpToPx(
                if (kycViewModel.isProgressHidden()) 28 else 8
            )
        )

        livenessViewModel.license.observe(this, ::handleLivenessStatus)
        livenessViewModel.loading.observe(this, ::handleLoading)
        livenessViewModel.errorMessage.observe(this, ::showErrorToast)
        livenessViewModel.uploadFinished.observe(this, ::handleUploadResult)
        // The request key must match the one the landing fragment sets its result with, and
        // passing this as owner delivers results only while the activity is at least started.
        supportFragmentManager.setFragmentResultListener("fragment_request_key_kyc_landing", this, ::handleFragmentResult)
    }

    override fun initViewBinding(binding: ActivityKycBinding) {
        // Starts from a fixed flag value, adds a light status bar on API 23 and above, and adds
        // layout stable below that.
        var flags = 0x400
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags.or(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        } else {
            flags = flags.or(View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
        window.decorView?.systemUiVisibility = flags
        // With a transparent status bar, the toolbar is pushed down by the status bar height so it
        // does not sit under it.
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        binding.topLogo.gone()
        binding.toolBar.setMarginTop(globalConfigUtil.getStatusBarHeight())

        binding.toolBar.setBackClickListener {
            if (!handleGoBack()) {
                finish()
            }
        }
        adjustContentLayout(binding.includeLivenessContent)

        // The pair's first value toggles both the tip layout and the dash line, and its second is
        // the tip's image resource.
        val pageInfo = BridgeManager.getInstance().appBridge().kycTipConfig()

        binding.layoutKycTip.root.visibleOrGone(pageInfo.first)
        binding.dashLine.visibleOrGone(pageInfo.first)
        binding.layoutKycTip.ivTip.setImageResource(pageInfo.second)
    }

    /**
     * The id may be null, and the credit application id comes from the analytics user info, so it
     * is null when that info is missing.
     */
    override fun onLivenessIdReady(livenessId: String?) {
        val applicationId =
            kycViewModel.userInfoForBuryPoint?.creditApplicationId
        val applicationInfo = ApplicationInfo(
            livenessId = livenessId,
            modules = kycViewModel.submitModules(),
            creditApplicationId = applicationId,
        )
        submitApplication(applicationInfo)
    }

    /**
     * Replaces whatever is in fragment_container, and the URL is built from the configured web
     * host.
     */
    private fun showFacialVerificationPage() {
        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.fragment_container,
                KycLandingPageOfflineFragment.newInstance(
                    AbstractWebFragment.Companion.Arguments(
                        "https://${AppContainer.getInstance().configService().webHost()}/facial-verification"
                    ),
                    kycViewModel.pageTitle(),
                    localClassName,
                    pageInfo(),
                    kycViewModel.userInfoForBuryPoint?.creditApplicationId
                ),
                KycLandingPageOfflineFragment::class.java.name
            )
            .commit()
    }

    /**
     * Collecting in lifecycleScope ties the submission to the activity, so it is cancelled if the
     * activity is destroyed.
     */
    private fun submitApplication(applicationInfo: ApplicationInfo) {
        lifecycleScope.launch {
            kycViewModel
                .submitCreditApplication(applicationInfo)
                .onSuccess {
                    // A null success payload is ignored, so neither the handler nor the next
                    // process runs.
                    it ?: return@onSuccess
                    processKycResultHandle.handleSuccess(
                        kycViewModel,
                        it
                    ) {
                        startNextProcess(processInfo = currentProcessInfo())
                    }
                }
                .onError { throwable, errorCode, message ->
                    processKycResultHandle.handleError(
                        kycViewModel,
                        throwable,
                        errorCode,
                        message,
                        onHttpError = {
                            showDetectFailure(message, onRetry = defaultRetryAction())
                        }
                    )
                }
                .onLoading {
                    // Unlike handleLoading, no activity is passed here.
                    LoadingUtils.showLoading()
                }
                .collect()
        }
    }
}
