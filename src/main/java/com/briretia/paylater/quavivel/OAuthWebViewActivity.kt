/*
 * Shows a third-party OAuth page in a WebView and reports its outcome to PendingAuthManager under
 * the routed request id. Router-injected arguments supply the start url, the request id and the
 * interceptor url. When a navigation matches the interceptor's host and path, the code, state and
 * error query parameters complete the pending request and the activity closes. If the activity is
 * destroyed before that happens, other than for a configuration change, the request is cancelled
 * instead.
 */
package com.briretia.paylater.quavivel

import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import databinding.FragmentWebViewBinding
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.core.analytics.PageInfo
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.config.DefaultWebViewConfig
import com.briretia.paylater.widget.webview2.config.IWebViewConfig
import javax.inject.Inject
import proto.Page
import timber.log.Timber
import com.briretia.paylater.widget.webview2.UiThemeMapper
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.WebViewCallback
import com.briretia.paylater.widget.webview2.WebViewProvider

@Route(path = "/path/third_part_auth_page")
class OAuthWebViewActivity : Hilt_OAuthWebViewActivity() {

    private val viewModel: WebViewModel by viewModels()
    @Autowired(name = "arg_auth_request_id")
    @JvmField
    var authRequestId: String = ""
    @Autowired(name = "arg_auth_url")
    @JvmField
    var authUrl: String = ""
    @Autowired(name = "arg_auth_interceptor_url")
    @JvmField
    var authInterceptorUrl: String? = null
    @Inject
    lateinit var jsBridgeFactory: JsBridgeFactory

    /**
     * Becomes true once the redirect has completed the request, so that onDestroy does not also
     * cancel it.
     */
    private var authHandled: Boolean = false

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        // Fills the @Autowired fields from the route extras. The url and id fields keep their ""
        // defaults when an extra is absent.
        ARouter.getInstance().inject(this)
        val activity = this@OAuthWebViewActivity
        val window = activity.window
        val decorView = activity.window.decorView
        val windowInsetsControllerCompat = WindowCompat.getInsetsController(window, decorView)

        windowInsetsControllerCompat.isAppearanceLightStatusBars = true

        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_web_view_default
    }

    override fun pageInfo(): PageInfo {
        val params = mapOf(
            "initialUrl" to (if (authUrl.isBlank()) "null" else authUrl)
        )
        return PageInfo(Page.PageName.WebViewPage, params)
    }

    override fun initViewBinding(binding: FragmentWebViewBinding) {
        // Without a start url there is nothing to load, so the activity closes at once. onDestroy
        // then cancels the request if an id was given.
        if (authUrl.isBlank()) {
            finish()
            return
        }
        val arguments = Argument(loadURL = authUrl, uiTheme = "HIDE_NAVIGATION")

        binding.webViewLayout.setup(
            WebViewBridge(this@OAuthWebViewActivity),
            UiThemeMapper.from(arguments.uiTheme)
        ) { host, provider -> createWebViewConfig(this@OAuthWebViewActivity, host, provider) }
        binding.webViewLayout.setUiStyleCallback(UiStyleCallback(binding))
        binding.webViewLayout.loadArgument(arguments)
    }

    override fun initData() = Unit

    // Completes the pending auth request once the page navigates to the interceptor url.
    private fun handleAuthRedirect(url: String): Boolean {
        // With no interceptor url set, no navigation is ever treated as the redirect.
        val expected = authInterceptorUrl ?: return false
        return try {
            val expectedUri = expected.toUri()
            val currentUri = url.toUri()
            if (expectedUri.host != currentUri.host || expectedUri.path != currentUri.path) {
                return false
            }
            val code = currentUri.getQueryParameter("code")
            val state = currentUri.getQueryParameter("state")
            val error = currentUri.getQueryParameter("error")
            val errorDescription = currentUri.getQueryParameter("error_description")
            // Set before complete and finish so that the later onDestroy sees the request as
            // handled.
            authHandled = true
            PendingAuthManager.complete(
                requestId = authRequestId,
                code = code,
                state = state,
                error = error,
                errorDescription = errorDescription
            )
            finish()
            true
        } catch (e: Throwable) {
            Timber.e(e)
            false
        }
    }

    private inner class AuthWebViewClient(host: WebViewHost, provider: WebViewProvider) :
        DefaultWebViewConfig(host, provider, viewModel = viewModel, jsBridgeFactory = jsBridgeFactory) {
        override fun shouldOverrideUrl(redirectUrl: String): Boolean {
            // Returning true stops the WebView from loading a matched redirect url.
            if (handleAuthRedirect(redirectUrl)) return true
            return super.shouldOverrideUrl(redirectUrl)
        }
    }

    class UiStyleCallback(private val binding: FragmentWebViewBinding) : WebViewCallback {
        override fun onRetryClick() {
            binding.webViewLayout.reload()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Requests that were never handled but have a non-blank id are cancelled, unless the
        // activity is only being recreated for a configuration change, so the waiting
        // side is released when the user leaves the page.
        if (!authHandled && authRequestId.isNotBlank() && !isChangingConfigurations) {
            PendingAuthManager.cancel(authRequestId)
        }
    }

    companion object {
        /**
         * Lives in the companion, so it reaches activity state only through the passed activity.
         * jsBridgeFactory is lateinit, and reading it before injection throws.
         */
        private fun createWebViewConfig(
            activity: OAuthWebViewActivity,
            host: WebViewHost,
            provider: WebViewProvider
        ): IWebViewConfig {
            return activity.AuthWebViewClient(host, provider)
        }
    }
}
