package com.briretia.core.utils

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ThreadUtils

/**
 * The app's blocking loading indicator: a spinner over the top activity that the user cannot
 * dismiss. Callable from any thread; one indicator at a time.
 */
object LoadingUtils {
    private var dialog: Dialog? = null

    fun showLoading(activity: Activity? = null) {
        ThreadUtils.runOnUiThread {
            val host = activity ?: ActivityUtils.getTopActivity() ?: return@runOnUiThread
            if (dialog?.isShowing == true || host.isFinishing) return@runOnUiThread
            dialog = Dialog(host).apply {
                setContentView(ProgressBar(host))
                setCancelable(false)
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                show()
            }
        }
    }

    /** Hides the indicator; with [activity], only the one shown over it. */
    fun hideLoading(activity: Activity? = null) {
        ThreadUtils.runOnUiThread {
            val shown = dialog ?: return@runOnUiThread
            if (activity != null && shown.ownerActivity != null && shown.ownerActivity !== activity) return@runOnUiThread
            if (shown.isShowing) shown.dismiss()
            dialog = null
        }
    }

}
