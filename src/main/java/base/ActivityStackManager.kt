package base

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The screens opened as part of a security verification's flow, kept (weakly, so a closed screen
 * is not held) in the order they were added.
 */
class ActivityStackManager private constructor() {
    private val stack = mutableListOf<WeakReference<Activity>>()

    fun add(activity: Activity) {
        stack.removeAll { it.get() == null || it.get()?.isDestroyed == true }
        stack += WeakReference(activity)
    }

    companion object {
        private val instance = ActivityStackManager()

        fun getInstance(): ActivityStackManager = instance
    }
}
