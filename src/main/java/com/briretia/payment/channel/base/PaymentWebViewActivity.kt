package com.briretia.payment.channel.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.briretia.commonbiz.R
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.UiThemeMapper
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.WebViewLayout
import com.briretia.paylater.widget.webview2.WebViewProvider
import com.briretia.paylater.widget.webview2.config.IWebViewConfig
import com.briretia.paylater.widget.webview2.config.WebLifecycleHandler
import webview.PaymentWebViewClient
import webview.getWebConfig
import wendu.dsbridge.DWebView

/**
 * The payment web page (a channel's authorisation page), started through WebViewResultContract
 * with the arguments of createArguments. Its [PaymentWebViewFragment] shows the config's URL;
 * the callback URL ends it with RESULT_OK and the callback's query, a page that fails to load
 * ends it with a failure reason, and Back closes it (a failure without reason).
 */
class PaymentWebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PaymentWebViewFragment().apply { arguments = intent.extras })
                .commit()
        }
    }

    /** The page itself did not load: the caller gets a failure with the reason. */
    fun onMainFrameError() {
        setResult(Activity.RESULT_CANCELED, Intent().putExtra("reason", getString(R.string.loading_error)))
        finish()
    }
}

/**
 * The page of [PaymentWebViewActivity] in the web container: loads the [WebConfig]'s URL with
 * [PaymentWebViewClient] as its client, and the page's title in the bar.
 */
class PaymentWebViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebViewLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val webConfig = getWebConfig()
        val layout = view as WebViewLayout
        val host = object : WebViewBridge(requireActivity()) {
            override fun getLifecycleOwner() = viewLifecycleOwner
        }
        layout.setup(host, UiThemeMapper.from(null)) { webViewHost, provider ->
            PaymentWebViewConfig(webViewHost, provider, PaymentWebViewClient(requireActivity(), webConfig, null))
        }
        webConfig?.url?.let { layout.loadArgument(Argument(loadURL = it)) } ?: requireActivity().finish()
    }

    private class PaymentWebViewConfig(
        private val host: WebViewHost,
        provider: WebViewProvider,
        private val client: PaymentWebViewClient,
    ) : IWebViewConfig {
        private val lifecycleHandler = WebLifecycleHandler(provider)

        override fun webViewHost() = host

        override fun shouldOverrideUrl(redirectUrl: String) = false

        override fun lifecycleHandler() = lifecycleHandler

        override fun install(webView: DWebView, onTitle: (String?) -> Unit) {
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.webViewClient = client
            webView.webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) = onTitle(title)
            }
        }
    }
}
