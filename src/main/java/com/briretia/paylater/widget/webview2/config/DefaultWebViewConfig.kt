/*
 * The config most web screens use: JavaScript and DOM storage on, redirects the screen takes
 * over (shouldOverrideUrl) are not loaded, the page title goes to the title bar, the bridge
 * objects of the JsBridgeFactory are registered on the web view, and a page whose host belongs to
 * an offline package gets the files it asks for under the shared package's CDN folder from that
 * package on disk (WebViewAssetLoaders), the rest from the network.
 */
package com.briretia.paylater.widget.webview2.config

import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.briretia.paylater.widget.webview.WebViewAssetLoaders
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.WebViewProvider
import com.briretia.paylater.widget.webview2.bridge.HostBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeCallback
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

    /** Takes the page's host calls (close, back, loading, requests); a screen may take close itself. */
    protected open fun bridgeCallback(host: WebViewHost, viewModel: WebViewModel): JsBridgeCallback =
        HostBridgeCallback(host, viewModel)

    override fun install(webView: DWebView, onTitle: (String?) -> Unit) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                shouldOverrideUrl(request.url.toString())

            /** The URL of the page in the main frame, the one whose host picks the package. */
            @Volatile
            private var pageUrl: String? = null

            // Runs on the web view's network thread, so the page is the last main-frame request.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                if (request.isForMainFrame) pageUrl = request.url.toString()
                val loader = pageUrl?.let { WebViewAssetLoaders.loaderForUrl(it) } ?: return null
                return loader.shouldInterceptRequest(request.url)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) = onTitle(title)
        }
        jsBridgeFactory.create(host, viewModel, bridgeCallback(host, viewModel)).forEach { webView.addJavascriptObject(it, null) }
    }
}
