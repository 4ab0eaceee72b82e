/*
 * A bridge object a web page calls; the screen showing the page receives its host calls.
 */
package com.briretia.paylater.widget.webview2.bridge

interface JsBridge {
    fun setBridgeCallBack(jsBridgeCallBack: JsBridgeCallback)
}
