package com.briretia.paylater.moudle.web

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.WebViewProvider
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.config.DefaultWebViewConfig
import wendu.dsbridge.DWebView

/**
 * The default web config with the page-load moments passed on to [callbacks]: the default
 * client still serves offline packages and redirects, and the callbacks hear each page asked
 * for (and may take it), started and finished.
 */
class WebViewConfig(
    host: WebViewHost,
    provider: WebViewProvider,
    private val callbacks: WebViewClientCallbacks,
    viewModel: WebViewModel,
    jsBridgeFactory: JsBridgeFactory,
) : DefaultWebViewConfig(host, provider, viewModel, jsBridgeFactory) {

    override fun install(webView: DWebView, onTitle: (String?) -> Unit) {
        super.install(webView, onTitle)
        val base = webView.webViewClient
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                callbacks.shouldOverrideUrlLoading(view, request.url.toString()) || base.shouldOverrideUrlLoading(view, request)

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                base.shouldInterceptRequest(view, request)

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) =
                callbacks.onPageStarted(view, url, favicon)

            override fun onPageFinished(view: WebView, url: String?) = callbacks.onPageFinished(view, url)
        }
    }
}
