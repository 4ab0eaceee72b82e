/*
 * The QuaviVel mini-app service as the web pages see it: it may take over a page's redirect.
 * Optional: a build without QuaviVel injects none.
 */
package com.briretia.paylater.quavivel

import android.app.Activity
import com.briretia.paylater.widget.webview2.WebViewHost

interface QuaviVelService {
    /** True when the service handled [url] (opened its own page) instead of the web view. */
    fun handleRedirect(activity: Activity, host: WebViewHost, url: String): Boolean
}
