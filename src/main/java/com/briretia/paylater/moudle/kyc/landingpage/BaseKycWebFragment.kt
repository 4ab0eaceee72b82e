package com.briretia.paylater.moudle.kyc.landingpage

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.viewModels
import com.briretia.commonbiz.R
import com.briretia.commonbiz.user.OCREntity
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.widget.webview.common.AbstractWebFragment.Companion.Arguments
import com.briretia.paylater.widget.webview.ui.WebViewFragment
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.UiThemeMapper
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.WebViewCallback
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.bridge.HostBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeCallback
import com.briretia.paylater.widget.webview2.config.DefaultWebViewConfig
import com.briretia.paylater.widget.webview2.model.UiTheme
import databinding.FragmentWebViewBinding
import wendu.dsbridge.CompletionHandler
import wendu.dsbridge.DWebView

/**
 * Base of a KYC page shown in the web container (the OCR tutorial landing page): loads the url of
 * the fragment's "arguments" in the theme [applyUiTheme] picks, registers the page's own bridge
 * objects ([createJsApiMap], by namespace) over the container's, hands the page's KYC choice
 * (gotoKYCPage, through [bridgeCallback]) to [handleOcrBridgeCall] and, while back navigation is
 * off, takes Back as [onCancel]. [initData] runs once the page is set up.
 */
abstract class BaseKycWebFragment : WebViewFragment(), WebViewCallback {

    private val webViewModel: WebViewModel by viewModels()

    private var webArguments: Argument? = null

    private var uiTheme: UiTheme = UiThemeMapper.from(null)

    private lateinit var host: WebViewHost

    /** Enabled while [isBackNavigationEnabled] is false: Back is then the page's cancel. */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = onCancel()
    }

    /** The page's choice of KYC step ("OCR" with its entity); answered through [handler]. */
    abstract fun handleOcrBridgeCall(pageName: String?, entity: OCREntity?, handler: CompletionHandler<Any?>)

    /** Back while back navigation is off. */
    abstract fun onCancel()

    /** The page's own bridge objects by namespace, registered over the container's. */
    open fun createJsApiMap(): Map<String, Any> = emptyMap()

    open fun initData() {}

    open fun applyUiTheme() {
        uiTheme = UiThemeMapper.from(webArguments?.uiTheme)
    }

    open fun setupToolbarStyle() {}

    /** True when Back goes back in the page and closes the screen, as in the container. */
    open fun isBackNavigationEnabled(): Boolean = true

    open fun onPageFinished(view: WebView?, url: String?) {}

    fun viewBinding(): FragmentWebViewBinding = binding

    fun webView(): DWebView = binding.webViewLayout.webView!!

    fun webViewModel(): WebViewModel = webViewModel

    fun webArguments(): Argument? = webArguments

    fun webViewHost(): WebViewHost = host

    fun backPressedCallback(): OnBackPressedCallback = backPressedCallback

    fun deepLinkHandler(): DeepLinkHandler = jsBridgeFactory.deepLinkHandler

    /** The container's host calls for this page, with its KYC choice going to [handleOcrBridgeCall]. */
    fun bridgeCallback(): JsBridgeCallback = object : HostBridgeCallback(host, webViewModel) {
        override fun gotoKycPage(pageName: String?, ocrEntity: OCREntity?, handler: CompletionHandler<Any?>) =
            handleOcrBridgeCall(pageName, ocrEntity, handler)
    }.also { it.page = binding.webViewLayout }

    override fun getLayoutId(): Int = R.layout.layout_web_view_default

    override fun initViewBinding(binding: FragmentWebViewBinding) {
        webArguments = Argument(loadURL = (requireArguments().getSerializable("arguments") as Arguments).url)
        applyUiTheme()
        host = object : WebViewBridge(requireActivity()) {
            override fun getLifecycleOwner() = viewLifecycleOwner
        }
        backPressedCallback.isEnabled = !isBackNavigationEnabled()
        binding.webViewLayout.setUiStyleCallback(this)
        binding.webViewLayout.setup(host, uiTheme) { webViewHost, provider ->
            object : DefaultWebViewConfig(webViewHost, provider, webViewModel, jsBridgeFactory) {
                override fun install(webView: DWebView, onTitle: (String?) -> Unit) {
                    super.install(webView, onTitle)
                    createJsApiMap().forEach { (namespace, api) -> webView.addJavascriptObject(api, namespace) }
                }

                override fun onPageFinished(view: WebView, url: String?) =
                    this@BaseKycWebFragment.onPageFinished(view, url)
            }
        }
        setupToolbarStyle()
        binding.webViewLayout.loadArgument(webArguments!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
    }

    /** The container's Back (system key or the bar's arrow) is the page's cancel while it is off. */
    override fun onBackPressed(): Boolean {
        if (!backPressedCallback.isEnabled) return false
        backPressedCallback.handleOnBackPressed()
        return true
    }
}
