/*
 * Finishes the given activity on the first onStop it receives, but only when finishOnStop is true;
 * false or null leaves the activity running.
 */
package com.briretia.paylater.widget.webview2.bridge.handler

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class KycFlowLifecycleObserver(
    private val finishOnStop: Boolean?,
    private val activity: FragmentActivity
) : DefaultLifecycleObserver {
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        owner.lifecycle.removeObserver(this)
        if (finishOnStop == true) {
            activity.finish()
        }
    }
}
