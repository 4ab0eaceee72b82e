/*
 * How a screen's web page behaves: the host it runs in, which redirects the screen takes over,
 * the page's lifecycle events, and what is set on the web view before the first load.
 */
package com.briretia.paylater.widget.webview2.config

import com.briretia.paylater.widget.webview2.WebViewHost
import wendu.dsbridge.DWebView

interface IWebViewConfig {
    fun webViewHost(): WebViewHost

    /** True when the screen handled [redirectUrl] itself, so the web view does not load it. */
    fun shouldOverrideUrl(redirectUrl: String): Boolean

    fun lifecycleHandler(): WebLifecycleHandler

    /** Sets the clients, the settings and the bridge objects on [webView]. */
    fun install(webView: DWebView, onTitle: (String?) -> Unit)
}
