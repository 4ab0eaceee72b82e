/*
 * Tells the page what happens to its screen: lifecycle events are queued and sent together by
 * dispatch to the page's "onLifecycleEvent" handler, with whether the page may be captured in a
 * screenshot (true while a transparent page is shown over it).
 */
package com.briretia.paylater.widget.webview2.config

import androidx.lifecycle.Lifecycle
import com.briretia.paylater.widget.webview2.WebViewProvider
import org.json.JSONObject

class WebLifecycleHandler(private val provider: WebViewProvider) {
    private val pending = ArrayList<Lifecycle.Event>()
    private var supportWebScreenshot = false

    fun onLifecycleEvent(event: Lifecycle.Event) {
        pending.add(event)
    }

    fun setSupportWebScreenshot(support: Boolean) {
        supportWebScreenshot = support
    }

    fun dispatch() {
        val webView = provider.webView ?: return
        pending.forEach {
            webView.callHandler(
                "onLifecycleEvent",
                arrayOf(JSONObject(mapOf("event" to it.name, "supportScreenshot" to supportWebScreenshot)))
            )
        }
        pending.clear()
    }
}
