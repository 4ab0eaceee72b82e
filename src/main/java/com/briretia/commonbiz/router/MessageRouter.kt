/*
 * Passes messages between the app's screens: what one sends, every registered listener receives.
 */
package com.briretia.commonbiz.router

class MessageRouter private constructor() {
    private val listeners = mutableListOf<(String) -> Unit>()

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
