/*
 * Sends a named event with its parameter map through the plugin of the shared FlutterBridge
 * instance, returning nothing.
 */
package com.briretia.paylater.widget.webview2.bridge

import flutterbridge.FlutterBridge

// Forwards the event and its parameters to the Flutter side
internal fun sendEventBus(name: String, map: Map<String, Any>) {
    FlutterBridge.instance().plugin()
        .sendEvent(name, map)
}
