/*
 * Waits for the activity to come back from the notification settings screen. onStop records that
 * the activity was left, and the first onStart after that detaches the observer and passes the
 * Notification to the callback, which can then check isAuthorized again. The observer also removes
 * itself on destroy.
 */
package com.briretia.commonbiz.permission.list

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.briretia.commonbiz.permission.BasePermission

class ResumeCallbackObserver(
    private val ref: Boolean,
    private val callBack: (BasePermission) -> Unit,
    private val notification: Notification
) : DefaultLifecycleObserver {

    // Becomes true once the activity has been stopped, e.g. while the settings screen is shown
    private var ref2 = ref

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        owner.lifecycle.removeObserver(this)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        // addObserver replays onCreate, onStart and onResume up to the current state. ref2 is
        // still false during that replay, so the replayed onStart does nothing.
        if (ref2) {
            // Removing the observer before invoking the callback makes it fire at most once.
            owner.lifecycle.removeObserver(this)
            callBack(notification)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        ref2 = true
    }
}
