package com.briretia.paylater.helper.popup

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Home-page popups are shown on the activity in front; the application reports each resumed
 * activity here.
 */
class HomePopupHelper {
    private var resumedActivity: WeakReference<Activity>? = null

    fun onActivityResumed(activity: Activity) {
        resumedActivity = WeakReference(activity)
    }
}
