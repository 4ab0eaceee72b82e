package com.briretia.commonbiz.cache

import android.content.Context
import com.blankj.utilcode.util.Utils

/**
 * The id of the last user who signed in on this device. It outlives sign-out, so the next sign-in
 * can tell whether the same account came back.
 */
class UserCache private constructor() {
    private val preferences = Utils.getApp().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun currentUserId(): String? = preferences.getString(KEY_USER_ID, null)

    fun saveUserId(userId: String) {
        preferences.edit().putString(KEY_USER_ID, userId).apply()
    }

    companion object {
        const val PREFERENCES = "user_cache"
        const val KEY_USER_ID = "userId"

        private val cache by lazy { UserCache() }

        @JvmStatic
        fun getInstance(): UserCache = cache
    }
}
