/*
 * The config most web screens use: JavaScript and DOM storage on, redirects the screen takes
 * over (shouldOverrideUrl) are not loaded, the page title goes to the title bar, and the bridge
 * objects of the JsBridgeFactory are registered on the web view.
 */
package com.briretia.paylater.widget.webview2.config

import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.WebViewProvider
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import wendu.dsbridge.DWebView

open class DefaultWebViewConfig(
    private val host: WebViewHost,
    webViewProvider: WebViewProvider,
    private val viewModel: WebViewModel,
    private val jsBridgeFactory: JsBridgeFactory,
) : IWebViewConfig {

    private val lifecycleHandler = WebLifecycleHandler(webViewProvider)

    override fun webViewHost(): WebViewHost = host

    override fun shouldOverrideUrl(redirectUrl: String): Boolean = false

    override fun lifecycleHandler(): WebLifecycleHandler = lifecycleHandler

    override fun install(webView: DWebView, onTitle: (String?) -> Unit) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                shouldOverrideUrl(request.url.toString())
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) = onTitle(title)
        }
        jsBridgeFactory.create(host, viewModel).forEach { webView.addJavascriptObject(it, null) }
    }
}
