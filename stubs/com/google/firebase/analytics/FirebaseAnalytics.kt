/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), a hosted analytics
 * service that is not rebuilt here. It keeps the calls the app makes (getInstance, setUserId,
 * setUserProperty, logEvent) and holds what it is given in memory; nothing is sent anywhere.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    /** One logged event: its name and a copy of its params. */
    data class LoggedEvent(val name: String, val params: Bundle?)

    private val properties = LinkedHashMap<String, String?>()
    private val events = ArrayList<LoggedEvent>()

    @Volatile
    var userId: String? = null
        private set

    val userProperties: Map<String, String?>
        get() = synchronized(properties) { LinkedHashMap(properties) }

    val loggedEvents: List<LoggedEvent>
        get() = synchronized(events) { ArrayList(events) }

    fun setUserId(id: String?) {
        userId = id
    }

    /** A null value removes the property, as in Firebase. */
    fun setUserProperty(name: String, value: String?) {
        synchronized(properties) {
            if (value == null) properties.remove(name) else properties[name] = value
        }
    }

    fun logEvent(name: String, params: Bundle?) {
        synchronized(events) { events += LoggedEvent(name, params?.let { Bundle(it) }) }
    }

    companion object {
        @Volatile
        private var instance: FirebaseAnalytics? = null

        /** One instance per process, like Firebase's. */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics =
            instance ?: synchronized(this) { instance ?: FirebaseAnalytics().also { instance = it } }
    }
}
