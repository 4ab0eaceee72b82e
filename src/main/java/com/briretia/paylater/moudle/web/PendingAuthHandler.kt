/*
 * Asks the user before a web page gets their details: a popup shows what will be filled in, and
 * onSuccess runs only when the user agrees.
 */
package com.briretia.paylater.moudle.web

import android.app.Activity
import com.briretia.core.view.CommonPopup
import com.briretia.paylater.R

class PendingAuthHandler(private val activity: Activity) {
    fun requestAuth(payload: Map<String, Any?>, onSuccess: () -> Unit) {
        CommonPopup.Builder(activity)
            .setTitle(activity.getString(R.string.web_auto_fill_title))
            .setContent(payload.values.filterNotNull().joinToString("\n"))
            .setConfirmText(activity.getString(R.string.web_auto_fill_confirm))
            .setCancelable(true)
            .setOnConfirmListener(onSuccess)
            .show()
    }
}
