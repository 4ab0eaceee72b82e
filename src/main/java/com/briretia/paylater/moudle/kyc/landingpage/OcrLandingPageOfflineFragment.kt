/*
 * Shows an OCR landing page in a web view and reports its outcome through the activity's fragment
 * manager under the "OCR_LANDING_PAGE" key. initViewBinding hands the layout a WebViewBridge and a
 * factory that builds a KycWebViewConfig with a custom JS bridge handler, then loads the Argument
 * stored in the fragment arguments. When the page sends an OCR request, the handler answers the
 * page and, for the "OCR" action, posts a success result carrying the entity. A back press posts a
 * result with isBack set instead.
 */
package com.briretia.paylater.moudle.kyc.landingpage

import android.graphics.Color
import android.os.Build
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.briretia.commonbiz.R
import com.briretia.commonbiz.user.OCREntity
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.StringUtils
import com.briretia.paylater.moudle.kyc.KycWebViewConfig
import com.briretia.paylater.moudle.kyc.KycWebViewHolder
import com.briretia.paylater.moudle.kyc.newocr.FragmentAction
import com.briretia.paylater.widget.webview.ui.WebViewFragment
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.UiThemeMapper
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.bridge.HostBridgeCallback
import com.briretia.paylater.widget.webview2.config.IWebViewConfig
import com.blankj.utilcode.util.ThreadUtils
import com.briretia.paylater.widget.webview2.WebViewCallback
import com.briretia.paylater.widget.webview2.WebViewProvider
import org.json.JSONObject
import proto.ActionOuterClass
import proto.Page
import databinding.FragmentWebViewBinding
import wendu.dsbridge.CompletionHandler

/**
 * Its page bridge factory (jsBridgeFactory, read by createWebViewConfig when the layout asks for
 * its config) is the web page's own, injected when the fragment is attached.
 */
class OcrLandingPageOfflineFragment : WebViewFragment(), WebViewCallback {

    private val webViewModel: WebViewModel by viewModels()

    companion object Factory {
        /**
         * The bundle keys written here are read back in setupBinding ("arguments") and
         * trackEnterSubPage ("ARG_CREDIT_APPLICATION_ID"), so both sides must change together; a
         * null id is stored and later logged as null.
         */
        fun newInstance(
            args: Argument,
            creditApplicationId: String?
        ): OcrLandingPageOfflineFragment {
            val fragment = OcrLandingPageOfflineFragment()
            fragment.arguments = bundleOf(
                "arguments" to args,
                "ARG_CREDIT_APPLICATION_ID" to creditApplicationId
            )
            return fragment
        }
    }

    private fun createWebViewConfig(
        fragment: OcrLandingPageOfflineFragment,
        host: WebViewHost,
        provider: WebViewProvider
    ): IWebViewConfig {
        return KycWebViewConfig(
            host,
            provider,
            fragment.webViewModel,
            fragment.jsBridgeFactory,
            customBridgeHandler = object : HostBridgeCallback(host, fragment.webViewModel) {
                override fun gotoKycPage(
                    action: String?,
                    entity: OCREntity?,
                    handler: CompletionHandler<Any?>
                ) {
                    // Switching to the UI thread means the reply to the page and the fragment
                    // result are always issued from the main thread, whichever thread the bridge
                    // calls from.
                    ThreadUtils.runOnUiThread {
                        respondOcr(action, handler, fragment, entity)
                    }
                }

                // Only the "OCR" page is accepted; any other request is answered with a failure and logged
                private fun respondOcr(
                    action: String?,
                    handler: CompletionHandler<Any?>,
                    fragment: OcrLandingPageOfflineFragment,
                    entity: OCREntity?
                ) {
                    // A null action fails this comparison too, so it is answered with
                    // GOTO_KYC_PAGE_FAILED and logged with pageName "null".
                    if (action == "OCR") {
                        handler.complete(JSONObject(JsonUtils.toJson(mapOf("code" to "SUCCESS"))))
                        // Success is reported with isBack false; a null entity is passed through
                        // unchanged.
                        fragment.setFragmentResult(entity, true, false)
                    } else {
                        // The failure path only answers the page and logs; no fragment result is
                        // posted, so the listener is not notified.
                        handler.complete(
                            JSONObject(
                                JsonUtils.toJson(
                                    mapOf(
                                        "code" to "GOTO_KYC_PAGE_FAILED",
                                        "message" to StringUtils.getString(R.string.cannot_process_request)
                                    )
                                )
                            )
                        )
                        AnalyticsTracker.logAction(
                            ActionOuterClass.Action.ATOME_APP_DEBUG,
                            params = mapOf(
                                "code" to "GOTO_KYC_PAGE_FAILED",
                                "pageName" to action.toString(),
                                "message" to StringUtils.getString(R.string.cannot_process_request)
                            )
                        )
                    }
                }
            }
        )
    }

    /**
     * The isAdded check drops the result when the fragment is detached. The result goes to the
     * activity's fragment manager, not a parent fragment's, so the listener must be registered
     * there.
     */
    private fun setFragmentResult(
        entity: OCREntity?,
        isSuccess: Boolean,
        isBack: Boolean
    ) {
        if (isAdded) {
            activity?.supportFragmentManager?.setFragmentResult(
                "OCR_LANDING_PAGE",
                bundleOf(
                    "FRAGMENT_RESULT_ACTION" to FragmentAction.LandingPageAction(
                        entity,
                        isSuccess,
                        isBack
                    )
                )
            )
        }
    }

    /**
     * Analytics attribute this screen to the TakeIdPhoto page, with trackEnterSubPage marking the
     * Tutorial sub-page.
     */
    fun getAnalyticsPage(): PageInfo = PageInfo(Page.PageName.TakeIdPhoto)

    fun trackEnterSubPage() {
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.EnterSubPage,
            params = mapOf(
                "subPage" to "Tutorial",
                "creditApplicationId" to arguments?.getString("ARG_CREDIT_APPLICATION_ID")
            )
        )
    }

    override fun getLayoutId(): Int = R.layout.layout_web_view_default

    override fun onWebViewReady() {
        // The qualified super calls the WebViewCallback implementation of onWebViewReady.
        super<WebViewCallback>.onWebViewReady()
    }

    override fun initViewBinding(binding: FragmentWebViewBinding) {
        trackEnterSubPage()
        val bridge = object : WebViewBridge(requireActivity()) {
            override fun getLifecycleOwner() = viewLifecycleOwner
        }
        // This page takes the container's Back (onBackPressed) and retry (onRetryClick).
        binding.webViewLayout.setUiStyleCallback(this)
        KycWebViewHolder(binding.webViewLayout)
        binding.webViewLayout.setup(
            bridge,
            UiThemeMapper.from(null)
        ) { host, provider ->
            createWebViewConfig(this, host, provider)
        }
        // A transparent web view lets whatever lies behind it show through while the page has not
        // drawn.
        binding.webViewLayout.webView?.setBackgroundColor(Color.TRANSPARENT)
        binding.webViewLayout.titleBar.visibility = View.GONE
        arguments?.let {
            // API 33 added the typed getSerializable overload. Older releases use the untyped call
            // with a safe cast, so a value of another type becomes null and no page is loaded.
            val argument = if (Build.VERSION.SDK_INT >= 33) {
                it.getSerializable("arguments", Argument::class.java)
            } else {
                it.getSerializable("arguments") as? Argument
            }
            argument?.let { arg ->
                binding.webViewLayout.loadArgument(arg)
            }
        }
    }

    /**
     * Returning true consumes the back press, so the fragment does not close itself. The listener
     * receives a result with isSuccess false and isBack true and decides what happens next.
     */
    override fun onBackPressed(): Boolean {
        setFragmentResult(null, false, true)
        return true
    }

    /**
     * Reload goes through the layout, which reloads its current page.
     */
    override fun onRetryClick() {
        binding
            .webViewLayout.reload()
    }

    override fun onHostChanged(host: WebViewHost) {
        super<WebViewCallback>.onHostChanged(host)
    }
}
