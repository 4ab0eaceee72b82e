/*
 * Hosts a web page in an activity that reads a serializable "arguments" extra, sets up the shared
 * web view layout with a config whose redirect handling can be taken over by an optional injected
 * service, and then loads the argument. While the activity is in the foreground, a push event is
 * forwarded to the page as an OTP message. Auto-fill data reaches the page only after an auth
 * request succeeds. Fragment results from a transparent web view overlay pause and resume the
 * page's lifecycle handler.
 */
package com.briretia.paylater.moudle.web

import android.os.Build
import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.flutter.Flutter
import com.briretia.core.analytics.PageInfo
import com.briretia.paylater.quavivel.QuaviVelService
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.config.DefaultWebViewConfig
import databinding.FragmentWebViewBinding
import java.util.Optional
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlin.jvm.optionals.getOrNull
import org.json.JSONObject
import proto.Page
import com.briretia.paylater.widget.webview2.UiThemeMapper
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.WebViewCallback
import com.briretia.paylater.widget.webview2.WebViewProvider

@Route(path = "/path/default_web_view")
class DefaultWebViewActivity : Hilt_DefaultWebViewActivity() {

    @Inject
    lateinit var jsBridgeFactory: JsBridgeFactory

    @Inject
    lateinit var quavivelService: Optional<QuaviVelService>

    private var webViewConfig: DefaultWebViewConfig? = null

    private val viewModel by viewModels<WebViewModel>()

    override fun pageInfo(): PageInfo {
        // The typed overload is used on API 33 and above; below that a failed cast yields null. A
        // missing argument is reported as the literal string "null".
        val argument = if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("arguments", Argument::class.java)
        } else {
            intent.getSerializableExtra("arguments") as? Argument
        }
        return PageInfo(Page.PageName.WebViewPage, mapOf("initialUrl" to (argument?.loadURL ?: "null")))
    }

    private var otpEventRegistration: Flutter.EventRegistration? = null
    /**
     * Called from onResume and undone in onPause, so the listener is live only while the activity
     * is in the foreground. Each resume makes a fresh registration.
     */
    private fun register3dsOtpEvent() {
        val listener = object : Flutter.FlutterEventListener<Any> {
            override fun onResult(result: Any?) {
                // The event can arrive after the activity has started finishing, and possibly off
                // the main thread, so it is dropped once the activity is finishing and otherwise
                // posted to the UI thread.
                if (!isFinishing && !isDestroyed) {
                    runOnUiThread {
                        // If the web view is not yet created, the safe call skips the message.
                        val webView = binding.webViewLayout.webView

                        webView?.callHandler("onNativeMessage", arrayOf(JSONObject(mapOf(
                            "type" to "OTP_3DS",
                            "payload" to mapOf(
                                "scenario" to "card_3ds"
                            )
                        ))))
                    }
                }
            }
        }
        otpEventRegistration = Flutter.registerEventWithData("receivedAPush", listener)
    }

    override fun onBindingCreated(binding: ViewDataBinding) {
        super.onBindingCreated(binding)
    }

    public override fun initViewBinding(binding: FragmentWebViewBinding) {
        // If the argument is missing or its URL is blank, the activity finishes and returns before
        // any setup, so none of the listeners below get registered.
        val argument: Argument = (if (Build.VERSION.SDK_INT >= 33) {
            intent.getSerializableExtra("arguments", Argument::class.java)
        } else {
            intent.getSerializableExtra("arguments") as? Argument
        }) ?: run {
            finish()
            return
        }
        if (argument.loadURL.isBlank()) {
            finish()
            return
        }
        val contractType = argument.extra["contractType"]
        // The config built here is also kept in webViewConfig so the fragment result listeners can
        // reach its lifecycle handler. It stays null until setup invokes this lambda, which is why
        // those listeners use safe calls.
        binding.webViewLayout.setup(WebViewBridge(this), UiThemeMapper.from(argument.uiTheme)) { host, provider ->
            QuavivelWebViewConfig(host, provider, this@DefaultWebViewActivity, viewModel, jsBridgeFactory).also {
                webViewConfig = it
            }
        }
        binding.webViewLayout.setUiStyleCallback(object : WebViewCallback {
            override fun onBackPressed(): Boolean {
                return super.onBackPressed()
            }

            override fun onHostChanged(host: WebViewHost) {
                super.onHostChanged(host)
            }

            override fun onAutoFillClick() {
                val activity = this@DefaultWebViewActivity
                // The coroutine is tied to the activity's lifecycle scope. The address is sent to
                // the page's "autoFill" handler only in onSuccess, so a failed auth sends nothing.
                activity.lifecycleScope.launch {
                    val webViewModel = activity.viewModel
                    val address = webViewModel.getAutoFillData()
                    PendingAuthHandler(activity).requestAuth(
                        payload = address,
                        onSuccess = {
                            binding.webViewLayout.webView?.callHandler(
                                "autoFill",
                                arrayOf(address)
                            )
                        }
                    )
                }
            }

            override fun onRetryClick() {
                binding.webViewLayout.reload()
            }
        })
        binding.webViewLayout.loadArgument(argument)

        // Both listeners use this activity as lifecycle owner. On dismiss, screenshot support is
        // turned off and ON_RESUME is queued before dispatch sends them together.
        supportFragmentManager.setFragmentResultListener(
            "TransparentWebViewDismiss",
            this
        ) { _, _ ->
            webViewConfig?.lifecycleHandler()?.setSupportWebScreenshot(false)
            webViewConfig?.lifecycleHandler()?.onLifecycleEvent(Lifecycle.Event.ON_RESUME)
            webViewConfig?.lifecycleHandler()?.dispatch()
        }
        // On show, the page is told ON_PAUSE and screenshot support is enabled before the events
        // are dispatched, mirroring the dismiss path.
        supportFragmentManager.setFragmentResultListener(
            "TransparentWebViewShow",
            this
        ) { _, _ ->
            webViewConfig?.lifecycleHandler()?.onLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            webViewConfig?.lifecycleHandler()?.setSupportWebScreenshot(true)
            webViewConfig?.lifecycleHandler()?.dispatch()
        }
    }

    override fun getLayoutId() = R.layout.layout_web_view_default

    override fun initData() {
    }

    override fun onPause() {
        super.onPause()
        otpEventRegistration?.unregister()
    }

    override fun onResume() {
        super.onResume()
        register3dsOtpEvent()
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        // Sets dark status bar icons, meant for a light status bar background.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
        }
        return false
    }

    private class QuavivelWebViewConfig(
        host: WebViewHost,
        themeMapper: WebViewProvider,
        private val activity: DefaultWebViewActivity,
        viewModel: WebViewModel,
        factory: JsBridgeFactory,
    ) : DefaultWebViewConfig(host, themeMapper, viewModel = viewModel, jsBridgeFactory = factory) {

        /**
         * Returns true to take over the redirect only when quavivelService holds a value and its
         * handleRedirect returns true. An empty Optional or a false result leaves the URL to
         * default handling.
         */
        override fun shouldOverrideUrl(redirectUrl: String): Boolean {
            val quavivel = activity.quavivelService.getOrNull()
            return quavivel?.handleRedirect(activity, webViewHost(), redirectUrl) == true
        }
    }
}
