package com.briretia.commonbiz.flutter

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

/**
 * Answers the app's Flutter method-channel calls for the screens that host Flutter pages; one for
 * the whole app, injected into each such screen. A screen attaches itself when its channel is
 * ready; a method the app does not offer is answered as not implemented.
 */
class AtomeMethodCallHandler {
    private var host: WeakReference<Activity>? = null

    fun attach(activity: Activity) {
        host = WeakReference(activity)
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
