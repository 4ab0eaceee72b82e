/*
 * Registers an app-wide activity lifecycle callback that sets the window's status bar colour as
 * each activity is created. Activities created before the call keep their colour, and each call
 * adds one more callback.
 */
package statusbar

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.blankj.utilcode.util.Utils

/**
 * Gives every activity created from now on the app's status bar colour.
 */
object StatusBarUtil {
    fun setStatusBarColor(color: Int) {
        Utils.getApp().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activity.window.statusBarColor = color
            }

            // The other lifecycle hooks are required by the interface and do nothing here.
            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
