/*
 * Posts a page's command to the app's event bus, for the screens subscribed to it.
 */
package com.briretia.paylater.widget.webview2.bridge

import org.greenrobot.eventbus.EventBus

object EventBusHelper {
    /** What subscribers receive: the page's [cmd] and its [data]. */
    data class BridgeEvent(val cmd: String, val data: Map<String, Any>)

    fun post(cmd: String, data: Map<String, Any>) {
        EventBus.getDefault().post(BridgeEvent(cmd, data))
    }
}
