package com.briretia.paylater.moudle.kyc.landingpage

import android.Manifest
import android.webkit.WebView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.R
import com.briretia.commonbiz.permission.AtomePermission
import com.briretia.commonbiz.user.OCREntity
import com.briretia.core.analytics.AnalyticsLocation
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.gone
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.moudle.kyc.liveness.LivenessRepo
import com.briretia.paylater.moudle.kyc.liveness.LivenessService
import com.briretia.paylater.moudle.kyc.liveness.LivenessServiceImpl
import com.briretia.paylater.utils.showGoSettingDialog
import com.briretia.paylater.widget.webview.JsBridgeHandler
import com.briretia.paylater.widget.webview.common.AbstractWebFragment.Companion.Arguments
import com.briretia.paylater.widget.webview.common.WebBridgeHandler
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.Utils
import databinding.FragmentWebBinding
import entrypoint.EntryPointAccessors
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.json.JSONObject
import proto.ActionOuterClass
import wendu.dsbridge.CompletionHandler

class KycLandingPageOfflineFragment : KycLandingPageBaseFragment() {

    /**
     * Resolved lazily through the application entry point on first use, unlike livenessRepo, which
     * is field-injected.
     */
    private val livenessService: LivenessService by lazy {
        EntryPointAccessors.fromApplication(
            Utils.getApp().applicationContext,
            LivenessServiceImpl::class.java
        ).livenessService()
    }

    @Inject
    lateinit var livenessRepo: LivenessRepo

    override fun handleGoBack() {
        // Without isAdded, activity may already be gone. The host listens on this request key in
        // the activity's fragment manager.
        if (isAdded) {
            activity?.supportFragmentManager?.setFragmentResult(
                "fragment_request_key_kyc_landing",
                bundleOf(
                    "canNotHandleGoBack" to true
                )
            )
        }
    }

    override fun goToAlterPage() {
        if (isAdded) {
            activity?.supportFragmentManager?.setFragmentResult(
                "fragment_request_key_go_alter_page",
                bundleOf()
            )
        }
    }

    override fun initView(binding: FragmentWebBinding) {
        super.initView(binding)
        viewModel.title.postValue(webArguments?.title ?: "")
        // Colour 0 is fully transparent ARGB, so the white content background set in
        // setupBackground shows through.
        webView.setBackgroundColor(0)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        dataBinding.topDivider.gone()
    }

    /**
     * Back presses are not handled here. handleGoBack hands them to the host through a fragment
     * result.
     */
    override fun isAutoGoBackEnabled(): Boolean = false

    override fun getDeepLinkHandler(): DeepLinkHandler {
        return deepLinkHandlerProvider
    }

    override fun getBridgeObjects(): Map<String, JsBridgeHandler> {
        return mapOf("" to WebBridgeHandler(this, deepLinkHandlerProvider, webView, globalConfigUtil, appsFlyerConfig, deviceInfoService, mobileService, userRepo, requireActivity(), faceRecognitionProvider, enumTypesHelper))
    }

    override fun setupToolbar() {
        super.setupToolbar()
        dataBinding.mToolbar.title = arguments?.getString("pageTitle")
        // Only the OCR and liveness sources log entry to the tutorial subpage. Other or missing
        // sources log nothing.
        when (arguments?.getString("source")) {
            "KYC_OCR",
            "KYC_LIVENESS_CHECKING" -> {
                AnalyticsTracker.trackAction(
                    ActionOuterClass.Action.EnterSubPage,
                    extras = mapOf(
                        "subPage" to "Tutorial",
                        "creditApplicationId" to arguments?.getString("creditApplicationId")
                    )
                )
            }
        }
    }

    override fun setupBackground() {
        super.setupBackground()
        dataBinding.contentLayout.mContentScreen.setBackgroundColor(ResourceUtils.getColor(R.color.white))
    }

    override fun getAnalyticsLocation(): AnalyticsLocation {
        // Falls back to the base location when no "location" argument was supplied.
        return arguments?.getParcelable("location") ?: super.getAnalyticsLocation()
    }

    override fun hideNavigationBar() {
        // Set before super so anything super reads from webArguments already sees HIDE_NAVIGATION.
        webArguments?.uiTheme = "HIDE_NAVIGATION"
        super.hideNavigationBar()
    }

    override fun gotoPage(pageName: String?, handler: CompletionHandler<Any?>) {
        // JS bridge calls may arrive off the main thread, while the permission request and
        // fragment results below need the main thread.
        ThreadUtils.runOnUiThread {
            if (pageName == "IVS_LIVENESS_CHECKING") {
                requestPermission {
                    handleLivenessLandingPageLogic(handler)
                }
            } else {
                // An unknown pageName gets a failure reply, and a debug event logs it. A null name
                // is logged as the text "null".
                handler.h(
                    JSONObject(
                        JsonUtils.toJson(
                            mapOf(
                                "code" to "GOTO_PAGE_FAILED",
                                "message" to ResourceUtils.getString(com.briretia.commonbiz.R.string.cannot_process_request)
                            )
                        )
                    )
                )
                AnalyticsTracker.trackAction(
                    ActionOuterClass.Action.ATOME_APP_DEBUG,
                    extras = mapOf(
                        "code" to "GOTO_PAGE_FAILED",
                        "pageName" to pageName.toString(),
                        "message" to ResourceUtils.getString(com.briretia.commonbiz.R.string.cannot_process_request)
                    )
                )
            }
        }

    }

    override fun gotoKYCPage(pageName: String?, ocrEntity: OCREntity?, handler: CompletionHandler<Any?>) {
        ThreadUtils.runOnUiThread {
            // Both this name and "IVS_LIVENESS_CHECKING" in gotoPage start the same
            // permission-then-liveness flow.
            if (pageName == "LIVENESS_CHECKING") {
                requestPermission {
                    handleLivenessLandingPageLogic(handler)
                }
            } else if (pageName == "OCR") {
                // The reply is sent before the result is posted. ocrEntity is forwarded as given,
                // including null.
                handler.h(
                    JSONObject(
                        JsonUtils.toJson(
                            mapOf(
                                "code" to "SUCCESS"
                            )
                        )
                    )
                )
                if (isAdded) {
                    activity?.supportFragmentManager?.setFragmentResult(
                        "fragment_request_key_kyc_landing",
                        bundleOf(
                            "DATA_OCR" to ocrEntity,
                            "key_action" to "next"
                        )
                    )
                }
            } else {
                handler.h(
                    JSONObject(
                        JsonUtils.toJson(
                            mapOf(
                                "code" to "GOTO_KYC_PAGE_FAILED",
                                "message" to ResourceUtils.getString(com.briretia.commonbiz.R.string.cannot_process_request)
                            )
                        )
                    )
                )
                AnalyticsTracker.trackAction(
                    ActionOuterClass.Action.ATOME_APP_DEBUG,
                    extras = mapOf(
                        "code" to "GOTO_KYC_PAGE_FAILED",
                        "pageName" to pageName.toString(),
                        "message" to ResourceUtils.getString(com.briretia.commonbiz.R.string.cannot_process_request)
                    )
                )
            }

        }

    }

    /**
     * The page gets its reply first. The host is told to advance only when the code is exactly
     * "SUCCESS".
     */
    fun handleLivenessLandingPageLogic(handler: CompletionHandler<Any?>) {
        handleLivenessLandingPage { code, msg ->
            handler.h(
                JSONObject(
                    JsonUtils.toJson(
                        mapOf(
                            "code" to code,
                            "message" to msg
                        )
                    )
                )
            )
            if (code == "SUCCESS") {
                notifyNextStep()
            }
        }
    }

    // Initializes the liveness SDK, then fetches a license and verifies it
    private fun handleLivenessLandingPage(function: (String, String?) -> Unit) {
        // The SDK is initialized before the device check. An unsupported device reports ERROR and
        // returns without fetching a license.
        livenessService.initialize()
        if (!livenessService.isDeviceSupported()) {
            function(
                "ERROR",
                ResourceUtils.getString(com.briretia.commonbiz.R.string.string_liveness_deviced_failed)
            )
            return
        }
        // lifecycleScope cancels this coroutine when the fragment is destroyed, so the callback
        // may never run for a request still in flight.
        lifecycleScope.launch {
            val licenseRes = livenessService.collectResponse(livenessRepo.getLicenseFlow())
            // A failed license response passes the server's code and message to the caller
            // unchanged.
            if (licenseRes.code != "SUCCESS") {
                function(licenseRes.code, licenseRes.message)
                return@launch
            }

            // A null code from verification becomes "ERROR" with the generic verifying-failed
            // message.
            val code = livenessService.verifyLicense(licenseRes.data?.license)
            if (code == "SUCCESS")
                function("SUCCESS", null)
            else
                function(
                    code ?: "ERROR",
                    ResourceUtils.getString(com.briretia.commonbiz.R.string.string_liveness_verifying_failed)
                )
        }
    }

    private fun notifyNextStep() {
        if (isAdded) {
            activity?.supportFragmentManager?.setFragmentResult(
                "fragment_request_key_kyc_landing",
                bundleOf(
                    "key_action" to "next"
                )
            )
        }
    }

    fun showCameraDeniedHint() {
        activity?.let {
            Toast.makeText(
                it,
                com.briretia.commonbiz.R.string.camera_permission_denied_hint,
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    fun showCameraNeverAskHint() {
        activity?.let {
            Toast.makeText(
                it,
                com.briretia.commonbiz.R.string.camera_permission_never_ask_hint,
                Toast.LENGTH_SHORT
            )
                .show()
            // After "never ask again" the system will not prompt, so a settings dialog follows the
            // toast.
            showGoSettingDialog(
                it,
                R.string.request_camera,
                R.string.camera_open_seting
            )
        }
    }

    private fun hasCameraPermission(): Boolean {
        // A detached fragment has no context and counts as not holding the permission.
        return context?.let {
            AtomePermission.hasPermissions(
                it,
                Manifest.permission.CAMERA
            )
        } ?: false
    }

    private fun requestPermission(function: () -> Unit) {
        AtomePermission.requestPermissions(
            this,
            listOf(Manifest.permission.CAMERA),
            {
                showCameraDeniedHint()
            },
            {
                showCameraNeverAskHint()
            },
            {
                // Records whether the camera permission is held at the time this callback runs.
                AnalyticsTracker.trackAction(
                    ActionOuterClass.Action.CameraAccessAuthResult,
                    extras = mapOf("result" to hasCameraPermission().toString())
                )
            },
            function
        )

    }

    companion object Factory {
        /**
         * The bundle keys must match those read in setupToolbar and getAnalyticsLocation.
         * pageTitle and creditApplicationId may be null.
         */
        fun newInstance(args: Arguments, pageTitle: String?, source: String, location: AnalyticsLocation, creditApplicationId: String?): KycLandingPageOfflineFragment {
            return KycLandingPageOfflineFragment().apply {
                arguments = bundleOf(
                    "arguments" to args,
                    "source" to source,
                    "location" to location,
                    "pageTitle" to pageTitle,
                    "creditApplicationId" to creditApplicationId
                )
            }
        }
    }
}
