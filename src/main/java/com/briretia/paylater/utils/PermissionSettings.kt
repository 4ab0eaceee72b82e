package com.briretia.paylater.utils

import android.content.Context
import androidx.annotation.StringRes
import com.blankj.utilcode.util.PermissionUtils
import com.briretia.core.view.CommonPopup

/** Tells the user why a permission is needed; confirming opens the app's system settings, where it can be turned on. */
fun Context.showPermissionSettingsDialog(@StringRes title: Int, @StringRes message: Int) {
    CommonPopup.Builder(this)
        .setTitle(getString(title))
        .setContent(getString(message))
        .setOnConfirmListener { PermissionUtils.launchAppDetailsSettings() }
        .show()
}
