package com.briretia.paylater.moudle.web

import android.graphics.Bitmap
import android.webkit.WebView

/**
 * The page-load moments a screen follows through its [WebViewConfig]: a page asked for, started
 * and finished. shouldOverrideUrlLoading returns true when the screen takes the URL itself.
 */
abstract class WebViewClientCallbacks {
    open fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {}

    open fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean = false

    open fun onPageFinished(view: WebView, url: String?) {}
}
