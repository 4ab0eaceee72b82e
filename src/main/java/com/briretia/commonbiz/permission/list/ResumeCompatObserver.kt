/*
 * The fragment-result counterpart of ResumeCallbackObserver. After the activity has been stopped,
 * which happens while the notification settings are shown, the next onStart detaches this observer
 * and calls giveUpRequestCompat with the stored pair. That posts a PermissionResult built from the
 * current notification state, and the observer also removes itself on destroy.
 */
package com.briretia.commonbiz.permission.list

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class ResumeCompatObserver(
    private val ref: Boolean,
    private val notification: Notification,
    private val activity: FragmentActivity,
    private val pair: Pair<String, String>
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
        // The onStart replayed when the observer is added arrives before any onStop, so it is
        // ignored.
        if (ref2) {
            owner.lifecycle.removeObserver(this)
            // The observer is detached first, so only one result is posted for each request.
            notification.giveUpRequestCompat(activity, pair)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        ref2 = true
    }
}
