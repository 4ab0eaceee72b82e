package com.briretia.commonbiz.cache

import android.content.Context
import com.blankj.utilcode.util.Utils

/**
 * Remembers which runtime permissions the app has asked for, so that a later request can tell a
 * first request from one the user turned down for good.
 */
object PermissionCache {
    private val prefs get() = Utils.getApp().getSharedPreferences("permission_cache", Context.MODE_PRIVATE)

    fun markRequested(permission: String) = prefs.edit().putBoolean(permission, true).apply()

    fun isRequested(permission: String): Boolean = prefs.getBoolean(permission, false)
}
