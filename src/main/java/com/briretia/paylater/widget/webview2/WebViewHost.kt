/*
 * The screen a web page is shown in, as the web container and its bridge see it: the activity,
 * the lifecycle the page follows, and closing the screen.
 */
package com.briretia.paylater.widget.webview2

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner

interface WebViewHost {
    fun getActivity(): FragmentActivity?

    fun getLifecycleOwner(): LifecycleOwner

    /** Closes the page's screen. */
    fun finish()
}
