/*
 * Stand-in for the app's AppsFlyer (install attribution) integration, an ad-attribution service that
 * is not rebuilt here: the install id is made once and kept on the device, events are kept in memory.
 */
package com.briretia.commonbiz.service

import android.content.Context
import java.util.UUID

class AppsFlyerService(context: Context) {
    private val preferences = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE)

    val events = mutableListOf<String>()

    fun getAppsFlyerId(): String =
        preferences.getString("id", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("id", it).apply()
        }

    /** The install referrer AppsFlyer reports; none here, as no store installed the app. */
    fun getReferrerInfo(): Map<String, String>? = null

    fun logEvent(context: Context, name: String) {
        events += name
    }
}
