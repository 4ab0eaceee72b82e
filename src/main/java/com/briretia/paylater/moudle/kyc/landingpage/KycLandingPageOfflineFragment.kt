/*
 * Shows a web page in the app's web container and turns the page's navigation requests, which
 * arrive through the bridge callback wired in initViewBinding, into camera-permission checks,
 * liveness licence checks and fragment results for the activity. initViewBinding must run first:
 * it builds webArguments from the bundle written by newInstance, then wires back presses and the
 * bridge, then loads the page. A liveness request goes through requestPermission, then
 * handleLivenessLandingPageLogic, then handleLivenessLandingPage, and on "SUCCESS" also reaches
 * the host through notifyNextStep. Results leave by two channels: a JSON object with "code" and
 * "message" completed on the page's CompletionHandler, and fragment results on the activity's
 * fragment manager, sent only while the fragment is added.
 */
package com.briretia.paylater.moudle.kyc.landingpage

import android.Manifest
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.briretia.biometrics.LivenessServiceImpl
import com.briretia.commonbiz.R
import com.briretia.commonbiz.permission.AtomePermission
import com.briretia.commonbiz.user.OCREntity
import com.briretia.core.analytics.AnalyticsLocation
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.paylater.moudle.kyc.KycEntryPoint
import com.briretia.paylater.moudle.kyc.KycWebViewConfig
import com.briretia.paylater.moudle.kyc.liveness.LivenessRepo
import com.briretia.paylater.utils.showPermissionSettingsDialog
import com.briretia.paylater.widget.webview.common.AbstractWebFragment.Companion.Arguments
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.UiThemeMapper
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.WebViewCallback
import com.briretia.paylater.widget.webview2.bridge.HostBridgeCallback
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.Utils
import databinding.FragmentWebViewBinding
import di.EntryPointLookup
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.json.JSONObject
import proto.ActionOuterClass
import wendu.dsbridge.CompletionHandler

/**
 * The landing web page a KYC step shows before its camera (the OCR step's verify-identity page,
 * the liveness step's facial-verification page), in the web container with the page bridge. The
 * page's choice comes through the bridge: gotoKYCPage("OCR") hands the host the chosen photo
 * source, "LIVENESS_CHECKING" (or gotoPage("IVS_LIVENESS_CHECKING")) asks for the camera and checks
 * the liveness licence first. Results go to the host's "fragment_request_key_kyc_landing".
 */
class KycLandingPageOfflineFragment : Hilt_KycLandingPageOfflineFragment() {

    /**
     * Looked up from the application context through the KYC entry point rather than injected, and
     * created on first use, which is the first liveness request.
     */
    private val livenessService: LivenessServiceImpl by lazy {
        EntryPointLookup.get(
            Utils.getApp().applicationContext,
            KycEntryPoint::class.java
        ).livenessService()
    }

    /**
     * Filled in through the Hilt base class; supplies the licence that the liveness service then
     * checks.
     */
    @Inject
    lateinit var livenessRepo: LivenessRepo

    /**
     * Fragment-scoped; shared with KycWebViewConfig and HostBridgeCallback, and carries the title
     * posted in initViewBinding.
     */
    private val viewModel: WebViewModel by viewModels()

    /**
     * Assigned in initViewBinding; the webView getter and setupBackground throw an
     * uninitialised-property error if called before it.
     */
    private lateinit var dataBinding: FragmentWebViewBinding

    /** The page to load: the "arguments" url, with the "pageTitle" title and the hidden navigation. */
    private var webArguments: Argument? = null

    /**
     * The non-null assertion throws if the container holds no web view at the time of the call.
     */
    private val webView get() = dataBinding.webViewLayout.webView!!

    /**
     * Tells the host that the page does not handle back itself. When the fragment is detached
     * nothing is sent, yet onBackPressed still reports the press as handled.
     */
    fun handleGoBack() {
        if (isAdded) {
            activity?.supportFragmentManager?.setFragmentResult(
                "fragment_request_key_kyc_landing",
                bundleOf(
                    "canNotHandleGoBack" to true
                )
            )
        }
    }

    /**
     * Sends an empty bundle under its own request key, so the host tells it apart from the landing
     * results by key alone.
     */
    fun goToAlterPage() {
        if (isAdded) {
            activity?.supportFragmentManager?.setFragmentResult(
                "fragment_request_key_go_alter_page",
                bundleOf()
            )
        }
    }

    /**
     * The order matters: webArguments is built, hideNavigationBar copies in the theme, setup reads
     * that theme, and only then is the page loaded. The "arguments" entry must be an Arguments
     * value or the cast throws.
     */
    override fun initViewBinding(binding: FragmentWebViewBinding) {
        dataBinding = binding
        webArguments = Argument(
            loadURL = (requireArguments().getSerializable("arguments") as Arguments).url,
            title = arguments?.getString("pageTitle")
        )
        hideNavigationBar()
        // The bridge is given the view's lifecycle owner, not the fragment itself.
        val host = object : WebViewBridge(requireActivity()) {
            override fun getLifecycleOwner() = viewLifecycleOwner
        }
        // Back presses do not go back in the page's history here: handleGoBack hands them to the
        // host through a fragment result.
        binding.webViewLayout.setUiStyleCallback(object : WebViewCallback {
            override fun onBackPressed(): Boolean {
                handleGoBack()
                // Returning true reports the press as handled whether or not handleGoBack sent
                // anything.
                return true
            }
        })
        // The page's bridge (the app's services) answers the page's navigation through this page.
        binding.webViewLayout.setup(host, UiThemeMapper.from(webArguments?.uiTheme)) { webViewHost, provider ->
            KycWebViewConfig(webViewHost, provider, viewModel, jsBridgeFactory, object : HostBridgeCallback(webViewHost, viewModel) {
                // The page's three navigation calls are routed to this fragment's methods; other
                // bridge calls keep HostBridgeCallback's behaviour.
                override fun gotoPage(pageName: String, handler: CompletionHandler<Any?>) =
                    this@KycLandingPageOfflineFragment.gotoPage(pageName, handler)

                override fun gotoKycPage(pageName: String?, ocrEntity: OCREntity?, handler: CompletionHandler<Any?>) =
                    gotoKYCPage(pageName, ocrEntity, handler)

                override fun goToAlternativePage() = goToAlterPage()
            })
        }
        // A missing title posts an empty string rather than null.
        viewModel.titleLiveData.postValue(webArguments?.title ?: "")
        // Colour 0 is fully transparent, so the white root background from setupBackground shows
        // behind the page.
        webView.setBackgroundColor(0)
        setupToolbar()
        setupBackground()
        // Cannot be null here: it was assigned a few lines up and copy keeps it non-null.
        binding.webViewLayout.loadArgument(webArguments!!)
    }

    /**
     * Sends the tutorial sub-page event with the creditApplicationId for the two KYC sources; any
     * other source, or none, does nothing.
     */
    private fun setupToolbar() {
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

    private fun setupBackground() {
        dataBinding.root.setBackgroundColor(ResourceUtils.getColor(R.color.white))
    }

    /** The host's page ("location"), or null when none was supplied. */
    fun getAnalyticsLocation(): AnalyticsLocation? {
        return arguments?.getParcelable("location")
    }

    private fun hideNavigationBar() {
        // Set before the container is set up, which reads the theme from webArguments.
        webArguments = webArguments?.copy(uiTheme = "HIDE_NAVIGATION")
    }

    /**
     * Only "IVS_LIVENESS_CHECKING" is handled; any other name, null included, is answered with
     * GOTO_PAGE_FAILED. The work runs on the main thread, so the permission request and fragment
     * results happen there whichever thread the bridge call arrives on.
     */
    fun gotoPage(pageName: String?, handler: CompletionHandler<Any?>) {
        ThreadUtils.runOnUiThread {
            if (pageName == "IVS_LIVENESS_CHECKING") {
                requestPermission(handler) {
                    handleLivenessLandingPageLogic(handler)
                }
            } else {
                handler.complete(
                    JSONObject(
                        JsonUtils.toJson(
                            mapOf(
                                "code" to "GOTO_PAGE_FAILED",
                                "message" to ResourceUtils.getString(com.briretia.commonbiz.R.string.cannot_process_request)
                            )
                        )
                    )
                )
                // pageName.toString() writes "null" for a missing name, so the debug event still
                // carries a value.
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

    /**
     * Same shape as gotoPage with its own names and failure code: "LIVENESS_CHECKING" starts the
     * liveness path, "OCR" hands on the OCR data, and anything else fails with
     * GOTO_KYC_PAGE_FAILED.
     */
    fun gotoKYCPage(pageName: String?, ocrEntity: OCREntity?, handler: CompletionHandler<Any?>) {
        ThreadUtils.runOnUiThread {
            if (pageName == "LIVENESS_CHECKING") {
                requestPermission(handler) {
                    handleLivenessLandingPageLogic(handler)
                }
            } else if (pageName == "OCR") {
                // The page gets SUCCESS whether or not the host is told: a detached fragment still
                // answers the page but sends no result.
                handler.complete(
                    JSONObject(
                        JsonUtils.toJson(
                            mapOf(
                                "code" to "SUCCESS"
                            )
                        )
                    )
                )
                if (isAdded) {
                    // ocrEntity is passed through as given, null included; the host reads it
                    // together with "key_action" set to "next".
                    activity?.supportFragmentManager?.setFragmentResult(
                        "fragment_request_key_kyc_landing",
                        bundleOf(
                            "DATA_OCR" to ocrEntity,
                            "key_action" to "next"
                        )
                    )
                }
            } else {
                handler.complete(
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
     * Turns the callback from handleLivenessLandingPage into one JSON answer for the page. For
     * example, an unsupported device gives code "ERROR" with the not-supported message, and
     * nothing goes to the host.
     */
    fun handleLivenessLandingPageLogic(handler: CompletionHandler<Any?>) {
        handleLivenessLandingPage { code, msg ->
            handler.complete(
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
                // Only full success moves the host on; unlike the OCR result, no DATA_OCR is
                // included.
                notifyNextStep()
            }
        }
    }

    // Initializes the liveness SDK, then fetches a license and verifies it
    private fun handleLivenessLandingPage(function: (String, String?) -> Unit) {
        // start is called before the device check, on every request.
        livenessService.start()
        if (!livenessService.isDeviceSupported()) {
            function(
                "ERROR",
                ResourceUtils.getString(com.briretia.commonbiz.R.string.liveness_device_not_supported)
            )
            // Returns before any network call, so the answer is given at once on the calling
            // thread.
            return
        }
        // Runs in the fragment's lifecycle scope. If the fragment is destroyed while the licence
        // is being fetched, the coroutine is cancelled and the page gets no answer.
        lifecycleScope.launch {
            val licenseRes = livenessService.requestLicense(livenessRepo.fetchLivenessLicense())
            // A failed license response passes the server's code and message to the caller
            // unchanged; a request that got no answer has no code and reports "ERROR".
            if (licenseRes.code != "SUCCESS") {
                function(licenseRes.code ?: "ERROR", licenseRes.message)
                return@launch
            }

            // toLicenseUrl returns its own code. Any value other than "SUCCESS" is passed on with
            // the generic verifying-failed message, and a null code becomes "ERROR".
            val code: String? = livenessService.toLicenseUrl(licenseRes.data?.license)
            if (code == "SUCCESS")
                function("SUCCESS", null)
            else
                function(
                    code ?: "ERROR",
                    ResourceUtils.getString(com.briretia.commonbiz.R.string.string_liveness_verifying_failed)
                )
        }
    }

    /**
     * Sent only while the fragment is added; by this point the page has already been answered.
     */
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

    /**
     * Needs only the activity; when the fragment is detached nothing is shown.
     */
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

    /**
     * After a permanent refusal, besides the toast, opens the permission settings dialog with the
     * camera strings.
     */
    fun showCameraNeverAskHint() {
        activity?.let {
            Toast.makeText(
                it,
                com.briretia.commonbiz.R.string.camera_permission_never_ask_hint,
                Toast.LENGTH_SHORT
            )
                .show()
            it.showPermissionSettingsDialog(
                R.string.request_camera,
                R.string.camera_open_seting
            )
        }
    }

    /**
     * Reports false when the fragment has no context, for example after it is detached.
     */
    private fun hasCameraPermission(): Boolean {
        return context?.let {
            AtomePermission.hasPermissions(
                it,
                arrayOf(Manifest.permission.CAMERA)
            )
        } ?: false
    }

    /**
     * The first two callbacks handle refusal (denied, then never ask again) and the third handles
     * a grant; each records the permission state first. Only the grant runs function, so the
     * liveness check starts only with the camera allowed.
     */
    private fun requestPermission(handler: CompletionHandler<Any?>, function: () -> Unit) {
        // Records whether the camera permission is held once the request is answered.
        val trackResult = {
            AnalyticsTracker.trackAction(
                ActionOuterClass.Action.CameraAccessAuthResult,
                extras = mapOf("result" to hasCameraPermission().toString())
            )
        }
        // A refusal answers the page too, with the hint the toast shows.
        val refused = { hint: Int ->
            handler.complete(JSONObject(JsonUtils.toJson(mapOf("code" to "ERROR", "message" to ResourceUtils.getString(hint)))))
        }
        AtomePermission.request(
            this,
            listOf(Manifest.permission.CAMERA),
            {
                trackResult()
                showCameraDeniedHint()
                refused(com.briretia.commonbiz.R.string.camera_permission_denied_hint)
            },
            {
                trackResult()
                showCameraNeverAskHint()
                refused(com.briretia.commonbiz.R.string.camera_permission_never_ask_hint)
            },
            {
                trackResult()
                function()
            }
        )

    }

    /**
     * Writes the keys that are read elsewhere: "arguments" and "pageTitle" in initViewBinding,
     * "source" and "creditApplicationId" in setupToolbar, and "location" in getAnalyticsLocation.
     * Renaming a key here requires changing the matching read.
     */
    companion object Factory {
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
