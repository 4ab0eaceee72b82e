/*
 * Models notification permission across Android versions. On API 33 and above it acts as an
 * ordinary runtime permission for POST_NOTIFICATIONS and defers to the base class. Below that
 * there is no runtime permission, so it checks whether notifications are enabled, opens the system
 * notification settings and attaches a lifecycle observer that reports once the activity comes
 * back. Both request paths exist: one hands the permission to a callback, and one posts a fragment
 * result keyed by a (request key, bundle key) pair. giveUpRequestCompat is where the
 * fragment-result path always ends, including when ResumeCompatObserver triggers it.
 */
package com.briretia.commonbiz.permission.list

import android.Manifest
import android.content.Context
import android.os.Build

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity

import com.briretia.commonbiz.permission.BasePermission
import com.briretia.commonbiz.permission.config.DefaultConfigs
import com.briretia.commonbiz.permission.config.SettingsConfig
import com.briretia.commonbiz.permission.request.PermissionResult
import com.briretia.paylater.utils.NotificationUtils

class Notification(settingConfig: SettingsConfig = DefaultConfigs.notificationSettingsConfig()) :
    BasePermission(settingsConfig = settingConfig) {

    /**
     * Below API 33 the array is empty, since there is no runtime permission to request.
     */
    override val permission: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            arrayOf()
        }

    override val permLabel: String
        get() = "notification"

    /**
     * Marked as a system permission only where POST_NOTIFICATIONS exists.
     */
    override val isSystemPermission: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    override fun isAuthorized(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            NotificationUtils.areNotificationsEnabled(context)
        } else {
            super.isAuthorized(context)
        }
    }

    /**
     * Below API 33 there is no runtime dialog that could be permanently refused, so this always
     * answers false there.
     */
    override fun isDeniedForEver(context: FragmentActivity): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            false
        } else {
            super.isDeniedForEver(context)
        }
    }

    override fun requestPermission(context: FragmentActivity, callBack: (BasePermission) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.requestPermission(context, callBack)
        } else {
            requestViaSettings(context, callBack)
        }
    }

    override fun requestPermission(
        context: FragmentActivity,
        result: Pair<String, String>?
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.requestPermission(context, result)
        } else {
            requestViaSettingsWithResult(context, result)
        }
    }

    private fun requestViaSettings(
        context: FragmentActivity,
        function: (BasePermission) -> Unit
    ) {
        // If notifications are already enabled, the callback runs at once and the settings screen
        // is not opened.
        if (isAuthorized(context)) {
            function(this)
            return
        }
        NotificationUtils.openNotificationSettings(context)
        // The observer starts out as "not yet stopped", so it stays quiet until the activity is
        // actually left for the settings screen.
        val hasClickSettings = false
        val lifecycleObserver = ResumeCallbackObserver(
            ref = hasClickSettings,
            callBack = function,
            notification = this
        )
        // The observer is added after the settings screen is launched, and the callback runs on
        // the first onStart that follows an onStop.
        context.lifecycle.addObserver(lifecycleObserver)
    }

    private fun requestViaSettingsWithResult(
        context: FragmentActivity,
        result: Pair<String, String>?
    ) {
        // Settings are opened only when notifications are off and a result pair was given.
        // Otherwise giveUpRequestCompat either does nothing, when the pair is null, or reports the
        // current state right away.
        if (!isAuthorized(context) && result != null) {
            NotificationUtils.openNotificationSettings(context)
            val hasClickSettings = false
            val lifecycleObserver =
                ResumeCompatObserver(
                    ref = hasClickSettings,
                    notification = this,
                    activity = context,
                    pair = result
                )
            context.lifecycle.addObserver(lifecycleObserver)
        } else {
            giveUpRequestCompat(context, result)
        }
    }

    internal fun giveUpRequestCompat(
        context: FragmentActivity,
        result: Pair<String, String>?
    ) {
        // With no pair there is nowhere to post, so nothing is sent.
        result ?: return
        val isAllow = isAuthorized(context)
        // When enabled, allow is ["notification"] and both denied lists are empty. When disabled,
        // allow is empty and denied and alwaysDenied are both ["notification"].
        val allow = if (isAllow) listOf(permLabel) else emptyList()
        val denied = if (isAllow) emptyList() else listOf(permLabel)
        val alwaysDenied = if (isAllow) emptyList() else listOf(permLabel)
        // The pair's first value is the fragment result request key, and its second is the bundle
        // key under which the PermissionResult is stored.
        context.supportFragmentManager.setFragmentResult(
            result.first,
            bundleOf(
                result.second to PermissionResult(
                    listOf(permLabel),
                    allow,
                    denied,
                    alwaysDenied,
                )
            )
        )
    }
}
