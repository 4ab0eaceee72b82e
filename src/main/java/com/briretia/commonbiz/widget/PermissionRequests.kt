package com.briretia.commonbiz.widget

import com.briretia.commonbiz.permission.PermissionStatus
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.briretia.commonbiz.cache.PermissionCache
import com.briretia.core.view.CommonPopup

/*
 * The permission names the web pages and screens ask for ("camera", "location", "readSms",
 * "photo", "notification"), the Android permissions behind them, and the settings prompt for a
 * permission the user turned down for good.
 */

/** The Android permissions behind [permissionName]; empty for a name the app does not know. */
fun permissionsFor(permissionName: String): Array<String> = when (permissionName) {
    "camera" -> arrayOf(Manifest.permission.CAMERA)
    "location" -> LocationPermissionExtra().filterPermissionsByLocationType()
    "readSms" -> arrayOf(Manifest.permission.READ_SMS)
    "notification" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        emptyArray()
    }
    "photo" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    } else {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    else -> emptyArray()
}

/** True when the app's manifest asks for every one of [permissions]. */
fun isPermissionDeclared(context: Context, permissions: Array<String>): Boolean {
    val declared = runCatching {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
    }.getOrNull().orEmpty()
    return permissions.all { it in declared }
}

/**
 * The status of [permissionName] without asking: Authorized when held, NotAuthorized when asked
 * for before and still not held, NotDetermined when never asked for, NotSupported when unknown.
 */
fun getPermissionStatus(permissionName: String, context: Context): PermissionStatus {
    // Before Android 13 notifications need no runtime permission: the app's notification switch decides.
    if (permissionName == "notification" && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        return if (enabled) PermissionStatus.Authorized else PermissionStatus.NotAuthorized
    }
    val permissions = permissionsFor(permissionName)
    if (permissions.isEmpty()) return PermissionStatus.NotSupported
    return when {
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED } -> PermissionStatus.Authorized
        permissions.any { PermissionCache.isRequested(it) } -> PermissionStatus.NotAuthorized
        else -> PermissionStatus.NotDetermined
    }
}

/**
 * The system will not ask again: [config]'s prompt offers the settings screen it names (the app's
 * own page unless the config says otherwise). Either answer reports notAuthorized, since nothing is
 * granted yet; [settingsDialogAction] runs when the user goes to the settings.
 */
fun requestWithSettingsFallback(
    activity: FragmentActivity,
    permissions: Array<String>,
    config: UIConfig,
    settingsDialogAction: (() -> Unit)?,
    permissionStatusAction: (PermissionStatus) -> Unit,
) {
    CommonPopup.Builder(activity)
        .setTitle(config.title)
        .setContent(config.desc)
        .setConfirmText(config.positiveButton)
        .setCancelText(config.negativeButton)
        .setCancelable(false)
        .setReportEvent(false)
        .setOnConfirmListener {
            settingsDialogAction?.invoke()
            val intent = Intent(config.settingsAction)
            if (config.settingsAction == Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {
                intent.data = Uri.parse("package:" + activity.packageName)
            }
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
            permissionStatusAction(PermissionStatus.NotAuthorized)
        }
        .setOnCancelListener { permissionStatusAction(PermissionStatus.NotAuthorized) }
        .show(activity)
}
