package com.briretia.paylater.moudle.web

import com.briretia.paylater.widget.webview2.WebViewCallback
import com.briretia.paylater.widget.webview2.WebViewHost

/**
 * The partner card page's callback (JagoCardWebActivity): a retry loads the card page again from
 * its arguments (its host activity is made anew); the other taps keep the container's defaults.
 */
class JagoCardWebViewHandler(private val host: WebViewHost) : WebViewCallback {
    override fun onRetryClick() {
        host.getActivity()?.recreate()
    }
}
