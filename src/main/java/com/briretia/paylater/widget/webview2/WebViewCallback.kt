/*
 * What the web container asks of its screen: Back (true when the screen took it), a new host,
 * the web view made and set up, the auto-fill and retry taps. Every member has a default, so a screen overrides only its own.
 */
package com.briretia.paylater.widget.webview2

interface WebViewCallback {
    fun onBackPressed(): Boolean = false

    fun onHostChanged(host: WebViewHost) {}

    fun onWebViewReady() {}

    fun onAutoFillClick() {}

    fun onRetryClick() {}
}
