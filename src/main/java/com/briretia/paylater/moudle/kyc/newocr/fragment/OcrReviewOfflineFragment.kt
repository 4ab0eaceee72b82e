/*
 * Hosts a web page that reviews and submits an offline KYC application, and reports the outcome to
 * the hosting OcrModuleActivity as fragment results. initViewBinding connects the web view layout
 * to a JsBridgeHandler. Its callbacks build the submission payload from the activity's controller,
 * the page data and the shared OCR state, and they react to progress, success and errors from the
 * page. Every outcome is a copy of one base ReviewPageAction, published under "OCR_REVIEW_VERIFY",
 * so a listener on the activity's fragment manager drives what happens next. Create instances
 * through newInstance, because the web arguments, photo source and application id are all read
 * back from the fragment arguments.
 */
package com.briretia.paylater.moudle.kyc.newocr.fragment

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.OfflineKycExtraObject
import com.briretia.commonbiz.network.OfflineKycObject
import com.briretia.commonbiz.network.OfflineKycSubmitError
import com.briretia.commonbiz.network.OfflineKycSubmitResult
import com.briretia.commonbiz.network.OfflinePageEvent
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.EventTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.network.data.ResponseMeta
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.view.AtomeDialog
import com.briretia.paylater.EnumTypesHelper
import com.briretia.paylater.moudle.kyc.KycSubmissionResponseHandler
import com.briretia.paylater.moudle.kyc.KycWebViewConfig
import com.briretia.paylater.moudle.kyc.KycWebViewHolder
import com.briretia.paylater.moudle.kyc.newocr.FragmentAction
import com.briretia.paylater.moudle.kyc.newocr.OcrModuleActivity
import com.briretia.paylater.moudle.kyc.newocr.vm.OcrPageViewModel
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.bridge.JsBridgeHandler
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import o6.WebViewCallback
import o6.WebViewProvider
import proto.ActionOuterClass
import proto.Page
import s2.FragmentWebViewBinding

@AndroidEntryPoint
class OcrReviewOfflineFragment :
    BaseBindingFragment<FragmentWebViewBinding>(),
    WebViewCallback {
    @Inject
    lateinit var kycSubmissionResponseHandler: KycSubmissionResponseHandler

    @Inject
    lateinit var jsBridgeFactory: JsBridgeFactory

    @Inject
    lateinit var enumTypesHelper: EnumTypesHelper

    /**
     * Scoped to the activity, so the OCR analysis and data captured in earlier steps of the flow
     * are available here when the payload is built.
     */
    private val pageViewModel: OcrPageViewModel by activityViewModels()

    override val layoutId: Int
        get() = R.layout.layout_web_view_default
    override val pageAnalytics: PageInfo
        get() = PageInfo(Page.PageName.TakeIdPhoto)

    /**
     * Logs entry to the Confirm sub-page; the application id comes from the arguments and is null
     * in the map when newInstance received null.
     */
    override fun trackEnterSubPage() {
        AnalyticsTracker.trackAction(
            ActionOuterClass.Action.EnterSubPage,
            extras = mapOf("subPage" to "Confirm", "creditApplicationId" to arguments?.getString(ARG_CREDIT_APPLICATION_ID))
        )
    }

    // Arguments are only attached after construction, so read them on first use
    private val reviewPageAction by lazy {
        // Base action for every published result. Each publish copies it and changes only closing,
        // submitted, retry or the progress counts, so the photo source always travels with the
        // result.
        FragmentAction.ReviewPageAction(
            closing = false,
            submitted = false,
            current = 1,
            total = 1,
            retry = false,
            icPhotoSource = arguments?.getString(ARG_IC_PHOTO_SOURCE)
        )
    }

    /**
     * Scoped to this fragment, unlike pageViewModel, so it lives only as long as this web page.
     */
    private val webViewModel: WebViewModel by viewModels()

    /**
     * Errors with these codes show a non-cancelable dialog that sends the user back to upload
     * again; all other errors go to kycSubmissionResponseHandler.
     */
    private val dialogErrorCodes = setOf(
        "IC_NUMBER_ERROR_BY_OCR",
        "OCR_SCAN_FAILED",
        "IC_NUMBER_DO_NOT_MATCH_BY_ID_TYPE"
    )

    override fun onPageStarted() {
        super.onPageStarted()
    }

    /**
     * setup takes the bridge, a holder and a factory that receives the host and provider, and the
     * factory builds the config whose JsBridgeHandler the page calls back into.
     */
    override fun initViewBinding(binding: FragmentWebViewBinding) {
        val fragment = this
        val bridge = WebViewBridge(fragment)
        binding.webViewLayout.setup(
            bridge,
            KycWebViewHolder(bridge),
            { host: WebViewHost, provider: WebViewProvider ->
                KycWebViewConfig(
                    host = host,
                    provider = provider,
                    viewModel = webViewModel,
                    jsBridgeFactory = jsBridgeFactory,
                    jsBridgeHandler = object : JsBridgeHandler() {
                        // Builds the payload the page submits, and every lookup tolerates null.
                        // Without an OcrModuleActivity the flow fields come out null, and
                        // isOffline becomes the string "null" through Kotlin's nullable toString.
                        // A missing personal info index becomes "0".
                        override fun buildOfflineKycObject(): OfflineKycObject {
                            val activity = activity as? OcrModuleActivity
                            val controller = activity?.controller
                            val pageData = activity?.pageData
                            val flowData = controller?.flowData
                            return OfflineKycObject(
                                extra = OfflineKycExtraObject(
                                    paymentId = flowData?.paymentId,
                                    type = flowData?.creditApplicationFlow?.type,
                                    creditApplicationId = flowData?.creditApplicationFlow?.creditApplicationId,
                                    offlinePageEvent = OfflinePageEvent(
                                        deviceId = EventTracker.instance.deviceId,
                                        userId = EventTracker.instance.userId,
                                        imei = null,
                                        installationId = null,
                                        isOffline = controller?.isOffline.toString(),
                                        personalInfoIndex = (
                                            pageData
                                                ?.personalInfoPageData
                                                ?.personalInfoModuleIndex
                                                ?: 0
                                            )
                                            .toString()
                                    ),
                                    modules = enumTypesHelper.toModuleMap(pageData?.module),
                                    icResult = pageViewModel.ocrState.ocrAnalysis,
                                    icInfo = pageViewModel.ocrState.ocrData,
                                    userOutletInfo = flowData?.originalExtra
                                ),
                                personalInfo = flowData?.userInfo?.dataTransparencyMap?.apply {
                                    // apply adds the photo source to the user's data transparency
                                    // map and passes that same map on. If userInfo or its map is
                                    // null, personalInfo is null and no photo source is sent.
                                    put("icPhotoSource", arguments?.getString(ARG_IC_PHOTO_SOURCE))
                                },
                                icInfo = pageData?.module?.dataTransparencyMap
                            )
                        }

                        // Switches to the UI thread before publishing a retry result; if the
                        // fragment has no activity, nothing is published.
                        override fun onReturnToReview() {
                            activity?.runOnUiThread {
                                val action = reviewPageAction.copy(closing = false, retry = true)
                                publishReviewResult(action)
                            }
                        }

                        override fun onSubmitError(e: OfflineKycSubmitError?) {
                            val responseMeta = ResponseMeta(
                                code = e?.code,
                                message = e?.message,
                                null
                            )
                            // Classifies the error for the handler's flag. A null or empty code,
                            // or the code "SUCCESS", gives a plain Throwable; any other code gives
                            // an AtomeHttpException. For example, code "X" makes the flag true,
                            // while a null code makes it false.
                            val error = if (e?.code.isNullOrEmpty()) {
                                Throwable(e?.message)
                            } else if (e?.code != "SUCCESS") {
                                AtomeHttpException(responseMeta)
                            } else {
                                Throwable(e?.message)
                            }

                            // A null code is never in the set. For example, "OCR_SCAN_FAILED"
                            // shows the dialog, and its button calls onReturnToReview, which
                            // publishes retry = true. The early return keeps these errors away
                            // from the handler.
                            if (e?.code in dialogErrorCodes) {
                                AtomeDialog.Builder(requireContext())
                                    .message(e?.message ?: "")
                                    .positiveButton(resources.getString(R.string.ocr_popup_confirm_upload_again))
                                    .title("ApplicationError")
                                    .cancelable(false)
                                    .onPositiveClick {
                                        onReturnToReview()
                                    }
                                    .show(requireContext())
                                return
                            }

                            // Tied to the fragment's lifecycle scope, so the work is cancelled
                            // when the fragment is destroyed; without a controller the error is
                            // dropped.
                            lifecycleScope.launch {
                                val activity = activity as? OcrModuleActivity
                                val controller = activity?.controller
                                val pageData = activity?.pageData
                                if (controller != null) {
                                    kycSubmissionResponseHandler.handleSubmitError(
                                        controller,
                                        pageData,
                                        error is AtomeHttpException,
                                        e?.code,
                                        e?.message,
                                        e?.extra
                                    )
                                }
                            }
                        }

                        override fun onSubmitSuccess(result: OfflineKycSubmitResult?) {
                            lifecycleScope.launch {
                                val activity = activity as? OcrModuleActivity
                                val controller = activity?.controller
                                val pageData = activity?.pageData
                                val flowData = controller?.flowData
                                // The handler runs only when both controller and flowData exist.
                                // The trailing lambda is what publishes submitted = true, so that
                                // result depends on the handler invoking it.
                                if (controller != null && flowData != null) {
                                    kycSubmissionResponseHandler.handleSubmitSuccess(
                                        submitResult = result?.submitResult,
                                        result?.submitResultExtra,
                                        controller,
                                        pageData,
                                        false,
                                    ) {
                                        val action = reviewPageAction.copy(closing = false, submitted = true)
                                        publishReviewResult(action)
                                    }
                                }
                            }
                        }

                        // Mirrors the page's progress: for example, updateProgress(2, 3) publishes
                        // current = 2 and total = 3, with submitted and retry still false.
                        override fun updateProgress(current: Int, total: Int) {
                            val action = reviewPageAction.copy(closing = false, current = current, total = total)
                            publishReviewResult(action)
                        }
                    }
                )
            }
        )

        // Colour 0 is fully transparent, so whatever is behind the web view shows through.
        binding.webViewLayout.webView?.setBackgroundColor(0)
        binding.webViewLayout.setTitleBarVisible(View.GONE)
        arguments
            ?.let {
                // From API 33 the typed getSerializable is used; older versions use the deprecated
                // form with a safe cast. If the arguments are missing or hold a value of another
                // type, loadArguments is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getSerializable(ARG_ARGUMENTS, Argument::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getSerializable(ARG_ARGUMENTS) as? Argument
                }
            }
            ?.let {
                binding.webViewLayout.loadArguments(it)
            }
    }

    /**
     * Closes nothing itself. It publishes closing = true and always returns true, so the receiver
     * of the result decides how to leave.
     */
    override fun onBackPressed(): Boolean {
        publishReviewResult(reviewPageAction.copy(closing = true))
        return true
    }

    override fun resetWebView() {
        binding.webViewLayout.reset()
    }

    /**
     * Results go through the activity's fragment manager under "OCR_REVIEW_VERIFY", with the
     * action stored under "FRAGMENT_RESULT_ACTION". The isAdded check drops results once the
     * fragment is detached, such as a late callback after leaving the screen.
     */
    private fun publishReviewResult(action: FragmentAction.ReviewPageAction) {
        if (!isAdded) {
            return
        }
        activity?.supportFragmentManager?.setFragmentResult(
            "OCR_REVIEW_VERIFY",
            bundleOf("FRAGMENT_RESULT_ACTION" to action)
        )
    }

    companion object {
        private const val ARG_ARGUMENTS = "arguments"
        private const val ARG_IC_PHOTO_SOURCE = "icPhotoSource"
        private const val ARG_CREDIT_APPLICATION_ID = "ARG_CREDIT_APPLICATION_ID"

        /**
         * Puts all three inputs in the argument bundle, which the framework keeps across fragment
         * recreation, so nothing has to be set after construction. A null photo source or id is
         * stored as null.
         */
        fun newInstance(
            args: Argument,
            icPhotoSource: String?,
            creditApplicationId: String?
        ): OcrReviewOfflineFragment {
            val fragment = OcrReviewOfflineFragment()
            val bundle = Bundle()
            bundle.putSerializable(ARG_ARGUMENTS, args)
            bundle.putString(ARG_IC_PHOTO_SOURCE, icPhotoSource)
            bundle.putString(ARG_CREDIT_APPLICATION_ID, creditApplicationId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
