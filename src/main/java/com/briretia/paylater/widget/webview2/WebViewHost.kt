/*
 * The screen a web page is shown in, as the web container and its bridge see it: the activity,
 * the lifecycle the page follows, and closing the screen. The web clients also start other apps
 * and screens from it, set its result, take over its next Back, and keep the page's reference
 * params on it.
 */
package com.briretia.paylater.widget.webview2

import android.content.Intent
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

interface WebViewHost {
    fun getActivity(): FragmentActivity?

    fun getLifecycleOwner(): LifecycleOwner

    /** Closes the page's screen. */
    fun finish()

    /** Whether the screen is still shown (not finishing or destroyed). */
    val isActive: Boolean
        get() = getActivity()?.let { !it.isFinishing && !it.isDestroyed } == true

    fun setResult(resultCode: Int) {
        getActivity()?.setResult(resultCode)
    }

    fun startActivity(intent: Intent) {
        getActivity()?.startActivity(intent)
    }

    @Suppress("DEPRECATION")
    fun startActivityForResult(intent: Intent, requestCode: Int) {
        getActivity()?.startActivityForResult(intent, requestCode)
    }

    /** The next Back runs [handler] instead of going back in the page. */
    fun setBackHandler(handler: () -> Unit) {
        val activity = getActivity() ?: return
        activity.onBackPressedDispatcher.addCallback(getLifecycleOwner(), object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                remove()
                handler()
            }
        })
    }

    /** The params the page's links refer back with (e.g. a deep link's referenceId). */
    fun getReferenceParams(): MutableMap<String, String>? = null
}
