/*
 * Builds the web page from the url in its arguments. The parts are a bridge host tied to the
 * view's lifecycle, the KYC web config with this page's view model, and a callback. The callback's
 * two submit hooks either post a fragment result or show a popup. The page is loaded only after
 * this setup is done.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import com.briretia.commonbiz.network.OfflineKycSubmitError
import com.briretia.commonbiz.network.OfflineKycSubmitResult
import com.briretia.core.view.showCommonPopup
import com.briretia.paylater.moudle.kyc.KycWebViewConfig
import com.briretia.paylater.widget.webview.common.AbstractWebFragment
import com.briretia.paylater.widget.webview.ui.WebViewFragment
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.UiThemeMapper
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.bridge.HostBridgeCallback
import databinding.FragmentWebViewBinding

/**
 * The OCR step's review page: the step's KYC web page (the flow node's url) where the user checks
 * what was read from the ID photos and submits it. A submitted page is reported to
 * OcrModuleActivity as "fragment_request_key_review" with submit_success; a refused submit shows
 * the page's message.
 */
class OcrReviewOfflineFragment : WebViewFragment() {
    private val reviewViewModel: WebViewModel by viewModels()

    override fun initViewBinding(binding: FragmentWebViewBinding) {
        // The "arguments" entry must be an AbstractWebFragment Arguments, or the cast throws; only
        // its url is used.
        val argument = Argument(loadURL = (requireArguments().getSerializable("arguments") as AbstractWebFragment.Companion.Arguments).url)
        val host = object : WebViewBridge(requireActivity()) {
            // Answers with the view's lifecycle owner, which ends when the view is destroyed even
            // while the fragment itself lives on.
            override fun getLifecycleOwner() = viewLifecycleOwner
        }
        binding.webViewLayout.setup(host, UiThemeMapper.from(argument.uiTheme)) { webViewHost, provider ->
            KycWebViewConfig(webViewHost, provider, reviewViewModel, jsBridgeFactory, object : HostBridgeCallback(webViewHost, reviewViewModel) {
                override fun submitKycModuleSuccess(result: OfflineKycSubmitResult) {
                    // Posted to the parent fragment manager. icPhotoSource is the source given to
                    // newInstance and may be null.
                    setFragmentResult(
                        "fragment_request_key_review",
                        bundleOf("submit_success" to true, "icPhotoSource" to arguments?.getString("source"))
                    )
                }

                override fun submitKycModuleError(error: OfflineKycSubmitError) {
                    // A null message shows an empty popup. Nothing is closed, so the page stays
                    // for another try.
                    requireActivity().showCommonPopup(error.message.orEmpty())
                }
            })
        }
        // Loaded after setup, so the config and callback are in place when the page starts.
        binding.webViewLayout.loadArgument(argument)
    }

    companion object {
        /**
         * The source is kept only so the success result can hand it back.
         */
        fun newInstance(arguments: AbstractWebFragment.Companion.Arguments, source: String?) = OcrReviewOfflineFragment().apply {
            this.arguments = bundleOf("arguments" to arguments, "source" to source)
        }
    }
}
