/*
 * Shows a web page in an activity, driven by the Serializable Argument stored in the intent extra
 * "arguments". The same extra supplies the analytics page info and the URL to load. setupBinding
 * passes the inflated binding to bindWebView. bindWebView wires one activity-bound host (bridge
 * and results) and a JagoCardWebViewHandler as the page's callback, then loads the argument. The web
 * view builds its own config through createWebViewConfig, which combines the shared view model
 * with the injected bridge factory.
 */
package com.briretia.paylater.moudle.web

import android.os.Build
import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.databinding.ViewDataBinding
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.core.analytics.PageInfo
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.config.IWebViewConfig
import databinding.FragmentWebViewBinding
import javax.inject.Inject
import com.briretia.paylater.widget.webview2.WebViewProvider
import com.briretia.paylater.widget.webview2.UiThemeMapper
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.config.DefaultWebViewConfig
import proto.Page

@Route(path = "/path/jago_card_web_view")
class JagoCardWebActivity : Hilt_JagoCardWebActivity() {
    /**
     * Lazily created on first read, which happens when createWebViewConfig builds a config.
     */
    private val viewModel by viewModels<WebViewModel>()

    /**
     * Must be injected before createWebViewConfig runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var jsBridgeFactory: JsBridgeFactory

    override fun onBindingCreated(binding: ViewDataBinding) {
        super.onBindingCreated(binding)
        // The cast throws ClassCastException if the layout inflates any other binding type.
        bindWebView(binding as FragmentWebViewBinding)
    }
    override fun initData() {}
    override fun getLayoutId() = R.layout.layout_web_view_default

    override fun pageInfo(): PageInfo {
        // On API 33 and later the typed overload is used; older versions use a safe cast, so a
        // wrong type yields null.
        val argument =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra("arguments", Argument::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("arguments") as? Argument
            }
        // A missing argument is still reported, with the literal text "null" as initialUrl.
        return PageInfo(
            Page.PageName.WebViewPage,
            mapOf("initialUrl" to (argument?.loadURL ?: "null"))
        )
    }
    fun bindWebView(binding: FragmentWebViewBinding) {
        val arg =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra("arguments", Argument::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("arguments") as? Argument
            }
        // A missing argument or a blank URL such as "  " leaves nothing to load, so the activity
        // closes without setting up the web view.
        if (arg == null || arg.loadURL.isBlank()) {
            finish()
            return
        }

        // Bridge and result events both reach this one activity-bound host.
        val callback = WebViewBridge(this)
        binding.webViewLayout.setUiStyleCallback(JagoCardWebViewHandler(callback))
        binding.webViewLayout.setup(callback, UiThemeMapper.from(arg.uiTheme), ::createWebViewConfig)

        binding.webViewLayout.loadArgument(arg)
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
        }
        return false
    }
    /**
     * A new config is built on each call, from the host and provider the web view supplies.
     */
    private fun createWebViewConfig(host: WebViewHost, provider: WebViewProvider): IWebViewConfig {
        return DefaultWebViewConfig(
            host = host,
            webViewProvider = provider,
            viewModel = viewModel,
            jsBridgeFactory = jsBridgeFactory
        )
    }
}
