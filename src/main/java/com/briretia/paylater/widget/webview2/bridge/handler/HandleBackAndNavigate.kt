/*
 * Passes the activity, back point, deeplink and this handler's deepLinkHandler to backAndNavigate,
 * adding no logic of its own.
 */
package com.briretia.paylater.widget.webview2.bridge.handler

import androidx.fragment.app.FragmentActivity
import com.briretia.paylater.utils.backAndNavigate

suspend fun JsCallBackHandler.handleBackAndNavigate(
    activity: FragmentActivity,
    backPointString: String,
    deeplink: String
) {
    backAndNavigate(activity, backPointString, deeplink, deepLinkHandler)
}
