/*
 * Decodes an alert's button kind from the JSON strings close or none.
 */
package com.briretia.paylater.widget.webview2.bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class JSAlertButtonType {
    @SerialName("close")
    Close,
    @SerialName("none")
    None
}
