/*
 * The app's side of events shared with its Flutter pages: a screen registers a listener for an
 * event name and gets a registration to undo it.
 */
package com.briretia.commonbiz.flutter

object Flutter {
    private val listeners = HashMap<String, MutableList<FlutterEventListener<Any>>>()

    fun interface FlutterEventListener<T> {
        fun onResult(result: T?)
    }

    /** Undoes one registerEventWithData. */
    class EventRegistration(private val undo: () -> Unit) {
        fun unregister() = undo()
    }

    fun registerEventWithData(name: String, listener: FlutterEventListener<Any>): EventRegistration {
        synchronized(listeners) { listeners.getOrPut(name) { ArrayList() }.add(listener) }
        return EventRegistration { synchronized(listeners) { listeners[name]?.remove(listener) } }
    }

    /** Hands [data] to every listener registered for the event [name]. */
    fun post(name: String, data: Any?) {
        synchronized(listeners) { listeners[name]?.toList().orEmpty() }.forEach { it.onResult(data) }
    }
}
