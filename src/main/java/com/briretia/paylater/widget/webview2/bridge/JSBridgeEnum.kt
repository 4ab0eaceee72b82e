/*
 * Tags each bridge kind with a namespace string; only Main and ChatBot carry non-empty ones.
 */
package com.briretia.paylater.widget.webview2.bridge

enum class JSBridgeEnum(val nameSpace: String) {
    Comm(""),
    Kyc(""),
    Main("mainPage"),
    ChatBot("chatBot"),
    Offline("")
}
