/*
 * The [WebViewHost] of a page shown in an activity; a host that closes in another way (a sheet)
 * overrides [finish]. It keeps the reference params the page's deep links hand it.
 */
package com.briretia.paylater.widget.webview2

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

open class WebViewBridge(private val activity: FragmentActivity) : WebViewHost {
    override fun getActivity(): FragmentActivity? = activity

    override fun getLifecycleOwner(): LifecycleOwner = activity

    override fun finish() {
        activity.finish()
    }

    private val referenceParams = HashMap<String, String>()

    override fun getReferenceParams(): MutableMap<String, String> = referenceParams
}
