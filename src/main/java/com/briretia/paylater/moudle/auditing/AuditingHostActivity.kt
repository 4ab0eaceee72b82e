/*
 * The web host of the auditing page: loads the page given in the "arguments" extra (an Argument),
 * as /path/default_web_view does, and hands the page's handleAuditingStatus bridge call (its
 * action, status and message) to the screen.
 */
package com.briretia.paylater.moudle.auditing

import androidx.activity.viewModels
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.UiThemeMapper
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.bridge.HostBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.config.DefaultWebViewConfig
import databinding.FragmentWebViewBinding
import javax.inject.Inject

/**
 * A concrete subclass must also be an AuditingActivity, because injection casts this to that type.
 * The injected fields must be set before initViewBinding builds the web config, or reading a
 * lateinit field throws.
 */
abstract class AuditingHostActivity : BaseBindingActivity<FragmentWebViewBinding>() {

    /**
     * The web config uses this to create the page's JS bridge.
     */
    @Inject
    lateinit var jsBridgeFactory: JsBridgeFactory

    @Inject
    lateinit var deepLinkHandler: DeepLinkHandler

    /**
     * One view model is shared by the web config and the bridge callback.
     */
    private val viewModel by viewModels<WebViewModel>()

    /**
     * Keeps injection to a single run per instance, even if the context listener fires again.
     */
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as AuditingActivity_GeneratedInjector).injectAuditingActivity(this as AuditingActivity)
            }
        }
    }

    /** The page's audit result: [action] (e.g. "goBack"), [status] (APPROVED, FAILED ...), [message]. */
    abstract fun handleAuditingStatus(action: String?, status: String?, message: String?)

    /**
     * The web host uses the default web view layout, not a screen-specific one.
     */
    override fun getLayoutId() = R.layout.layout_web_view_default

    /**
     * getSerializableExtra(String) is deprecated on newer platforms.
     */
    @Suppress("DEPRECATION")
    override fun initViewBinding(binding: FragmentWebViewBinding) {
        // This is null when the extra is missing or is not an Argument. In that case no page is
        // loaded.
        val argument = intent.getSerializableExtra("arguments") as? Argument
        binding.webViewLayout.setup(WebViewBridge(this), UiThemeMapper.from(argument?.uiTheme)) { host, provider ->
            object : DefaultWebViewConfig(host, provider, viewModel = viewModel, jsBridgeFactory = jsBridgeFactory) {
                // Subclassing HostBridgeCallback keeps its other handlers and reroutes only the
                // auditing call.
                override fun bridgeCallback(host: WebViewHost, viewModel: WebViewModel): JsBridgeCallback =
                    object : HostBridgeCallback(host, viewModel) {
                        // Any value that is missing or is not a String reaches the subclass as
                        // null.
                        override fun handleAuditingStatus(params: HashMap<String, Any>) =
                            this@AuditingHostActivity.handleAuditingStatus(
                                params["action"] as? String,
                                params["status"] as? String,
                                params["message"] as? String
                            )
                    }
            }
        }
        // Loading happens after setup, so the bridge is registered before the page runs.
        argument?.let { binding.webViewLayout.loadArgument(it) }
    }
}

/**
 * The component returned by generatedComponent must implement this interface, or the cast in init
 * throws.
 */
interface AuditingActivity_GeneratedInjector {
    fun injectAuditingActivity(auditingActivity: AuditingActivity)
}
