package com.briretia.commonbiz.user

import android.content.Context
import com.briretia.core.utils.JsonUtils

/**
 * The signed-in user, kept across restarts in the "user" preferences; no stored user means
 * signed out.
 */
class UserRepo(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun getUserInfo(): UserInfo? =
        JsonUtils.fromJson(preferences.getString(KEY_USER_INFO, null), UserInfo::class.java)

    fun isLoggedIn(): Boolean = getUserInfo() != null

    companion object {
        const val PREFERENCES = "user"
        const val KEY_USER_INFO = "userInfo"
    }
}
