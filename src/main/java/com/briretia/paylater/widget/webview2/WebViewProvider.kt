/*
 * Gives a web config the web view it works on, once the container has made it.
 */
package com.briretia.paylater.widget.webview2

import wendu.dsbridge.DWebView

interface WebViewProvider {
    val webView: DWebView?
}
