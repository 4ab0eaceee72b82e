package com.briretia.paylater.utils

import android.content.Context
import androidx.annotation.StringRes
import com.blankj.utilcode.util.PermissionUtils
import com.briretia.core.view.CommonPopup
import android.app.AlertDialog
import com.lxj.xpopup.core.BasePopupView

/** Tells the user why a permission is needed; confirming opens the app's system settings, where it can be turned on. */
fun Context.showPermissionSettingsDialog(@StringRes title: Int, @StringRes message: Int) {
    CommonPopup.Builder(this)
        .setTitle(getString(title))
        .setContent(getString(message))
        .setOnConfirmListener { PermissionUtils.launchAppDetailsSettings() }
        .show()
}

/**
 * The popup shown when a permission was refused for good: [title] and [content], its button opens
 * the app's system settings. Returned so the page can tell whether it is still showing.
 */
fun requestAppPermissionPopup(
    context: Context,
    title: String,
    content: String,
    cancelable: Boolean,
    dismissOnTouchOutside: Boolean,
): BasePopupView {
    val dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(content)
        .setCancelable(cancelable)
        .setPositiveButton(android.R.string.ok) { _, _ -> PermissionUtils.launchAppDetailsSettings() }
        .create()
    dialog.setCanceledOnTouchOutside(dismissOnTouchOutside)
    return BasePopupView(dialog).show()
}
