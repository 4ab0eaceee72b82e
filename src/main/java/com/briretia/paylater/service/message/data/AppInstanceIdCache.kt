package com.briretia.paylater.service.message.data

import android.content.Context

/**
 * The (user id, app instance id) pairs already uploaded, kept across restarts.
 */
class AppInstanceIdCache(context: Context) {
    private val preferences = context.getSharedPreferences("app_instance_id", Context.MODE_PRIVATE)

    fun isUploaded(userId: String, token: String): Boolean = preferences.getString(userId, null) == token

    fun save(userId: String, token: String) {
        preferences.edit().putString(userId, token).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
