package com.briretia.commonbiz.permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.PermissionUtils

/**
 * Asks for runtime permissions on behalf of a page: [onGranted] when all are held (at once when
 * they already are), else [onPermanentlyDenied] when one may no longer be asked for, else
 * [onDenied]. Answers that arrive after the page has gone are dropped.
 */
object AtomePermission {
    /** True when every one of [permissions] is held. */
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    fun request(
        fragment: Fragment,
        permissions: List<String>,
        onDenied: () -> Unit,
        onPermanentlyDenied: () -> Unit,
        onGranted: () -> Unit,
    ) {
        PermissionUtils.permission(*permissions.toTypedArray())
            .callback(object : PermissionUtils.FullCallback {
                override fun onGranted(granted: MutableList<String>) {
                    if (fragment.isAdded) onGranted()
                }

                override fun onDenied(deniedForever: MutableList<String>, denied: MutableList<String>) {
                    if (!fragment.isAdded) return
                    if (deniedForever.isNotEmpty()) onPermanentlyDenied() else onDenied()
                }
            })
            .request()
    }
}
