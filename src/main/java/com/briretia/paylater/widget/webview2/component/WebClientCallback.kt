/*
 * A web page's client calls (the WebViewClient's and the WebChromeClient's) as one screen takes
 * them. Every member has the platform's default, so a screen overrides only its own.
 */
package com.briretia.paylater.widget.webview2.component

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader

interface WebClientCallback {
    /** [webkitData] serves the page's files first; [url] is the page the request is for. */
    fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
        webkitData: WebViewAssetLoader?,
        url: String?
    ): WebResourceResponse? = null

    fun onReceivedTitle(view: WebView?, title: String?) {}

    fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {}

    fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean, sourceUrl: String?) {}

    /** True when the screen took [url] itself, so the web view does not load it. */
    fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = false

    fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean = false

    fun onPageFinished(view: WebView?, url: String?) {}

    fun onProgressChanged(view: WebView?, progress: Int) {}

    fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {}

    fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean = false
}
