/*
 * The config most web screens use: JavaScript and DOM storage on, the bridge objects of the
 * JsBridgeFactory registered on the web view, and the page's client calls handed through a
 * WebClientDataDispatcher (which publishes them for the screen) to the web clients' rules
 * (AtomeWebClientUtils): a link that is an app deep link opens its screen (an unknown one gets the
 * error prompt), `intent://` and other non-http links go to the system, redirects the screen takes
 * over (shouldOverrideUrl) are not loaded, the page title goes to the title bar, a file input opens
 * the file chooser, and a page whose host belongs to an offline package gets the files it asks for
 * under the shared package's CDN folder from that package on disk (WebViewAssetLoaders), the rest
 * from the network.
 */
package com.briretia.paylater.widget.webview2.config

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.briretia.paylater.widget.webview.ui.FileChooserWebChromeClient
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.WebViewProvider
import com.briretia.paylater.widget.webview2.bridge.HostBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.component.WebClientCallback
import com.briretia.paylater.widget.webview2.component.WebClientDataDispatcher
import com.briretia.paylater.widget.webview2.utils.AtomeWebClientUtils
import wendu.dsbridge.DWebView

open class DefaultWebViewConfig(
    private val host: WebViewHost,
    private val webViewProvider: WebViewProvider,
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

    /** The page has loaded (after the web clients' rules); a screen's config may act on it. */
    protected open fun onPageFinished(view: WebView, url: String?) {}

    override fun install(webView: DWebView, onTitle: (String?) -> Unit) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        val page = PageData()
        val dispatcher = WebClientDataDispatcher(host.getLifecycleOwner().lifecycle, this, PageClient(page, onTitle), page)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                dispatcher.shouldOverrideUrlLoading(view, request.url.toString())

            // Runs on the web view's network thread, so the page is the last main-frame request.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                if (request.isForMainFrame) page.pageUrl = request.url.toString()
                return dispatcher.shouldInterceptRequest(view, request, null, request.url.toString())
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) =
                dispatcher.onPageStarted(view, url, favicon)

            override fun onPageFinished(view: WebView, url: String?) {
                dispatcher.onPageFinished(view, url)
                this@DefaultWebViewConfig.onPageFinished(view, url)
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) =
                dispatcher.doUpdateVisitedHistory(view, url, isReload, null)

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) =
                dispatcher.onReceivedError(view, request, error)
        }
        val fileChooser = object : FileChooserWebChromeClient.FileChooserHandler {
            override fun handleFileChooser(
                webView: WebView?,
                uploadFiles: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?,
            ) = dispatcher.onShowFileChooser(webView, uploadFiles, fileChooserParams)
        }
        webView.webChromeClient = object : FileChooserWebChromeClient(host.getActivity(), fileChooser) {
            override fun onReceivedTitle(view: WebView, title: String?) = dispatcher.onReceivedTitle(view, title)

            override fun onProgressChanged(view: WebView, newProgress: Int) = dispatcher.onProgressChanged(view, newProgress)

            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
                dispatcher.onJsAlert(view, url, message, result) || super.onJsAlert(view, url, message, result)
        }
        val callback = bridgeCallback(host, viewModel).also { (it as? HostBridgeCallback)?.page = webViewProvider }
        jsBridgeFactory.create(host, viewModel, callback).forEach { webView.addJavascriptObject(it, null) }
    }

    /** The page's URL (the main frame's, whose host picks the offline package) and the first one it had. */
    private class PageData : WebDataProvider {
        @Volatile
        var pageUrl: String? = null
            set(value) {
                if (sourceUrl == null) sourceUrl = value
                field = value
            }

        @Volatile
        private var sourceUrl: String? = null

        override fun provideWebkitData(): WebViewAssetLoader? = null

        override fun provideUrl(): String? = pageUrl

        override fun provideSourceUrl(): String? = sourceUrl
    }

    /** The web clients' rules for this config's page. */
    private inner class PageClient(private val page: PageData, private val onTitle: (String?) -> Unit) : WebClientCallback {
        private var loadSuccess = true

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
            AtomeWebClientUtils.shouldOverrideUrlLoading(host, view, viewModel, this@DefaultWebViewConfig, url)

        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?,
            webkitData: WebViewAssetLoader?,
            url: String?
        ): WebResourceResponse? = AtomeWebClientUtils.shouldInterceptRequest(host, view, viewModel, request, webkitData, url)

        override fun onReceivedTitle(view: WebView?, title: String?) = onTitle(title)

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            loadSuccess = true
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) loadSuccess = false
            AtomeWebClientUtils.onReceivedError(view, request, error)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            AtomeWebClientUtils.onPageFinished(view, url)
            AtomeWebClientUtils.trackWebViewLoad(view, url, loadSuccess, page.provideSourceUrl())
        }

        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean =
            AtomeWebClientUtils.handleJsDialog(host, view, url, message, result)

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?,
        ): Boolean = AtomeWebClientUtils.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }
}
