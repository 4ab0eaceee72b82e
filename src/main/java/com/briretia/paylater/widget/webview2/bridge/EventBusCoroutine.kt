/*
 * Sends a named event with its parameter map through the channel of the shared FlutterManager
 * instance, returning nothing.
 */
package com.briretia.paylater.widget.webview2.bridge

import engine.FlutterManager

// Forwards the event and its parameters to the Flutter side
internal fun sendEventBus(name: String, map: Map<String, Any>) {
    FlutterManager.getInstance().getChannel()
        .sendEvent(name, map)
}
