/*
 * Passes messages between the app's screens: what one sends, every registered listener receives.
 */
package com.briretia.commonbiz.router

class MessageRouter private constructor() {
    private val listeners = mutableListOf<(String) -> Unit>()

    /** Named values a screen leaves for the one that handles a later callback (e.g. where the Singpass callback goes). */
    private val destinations = HashMap<String, String>()

    fun put(key: String, value: String) {
        synchronized(destinations) { destinations[key] = value }
    }

    fun get(key: String): String? = synchronized(destinations) { destinations[key] }

    fun remove(key: String) {
        synchronized(destinations) { destinations.remove(key) }
    }

    fun register(listener: (String) -> Unit) {
        synchronized(listeners) { listeners += listener }
    }

    fun unregister(listener: (String) -> Unit) {
        synchronized(listeners) { listeners -= listener }
    }

    fun send(message: String) {
        synchronized(listeners) { listeners.toList() }.forEach { it(message) }
    }

    companion object {
        private val instance = MessageRouter()

        fun getInstance(): MessageRouter = instance
    }
}
