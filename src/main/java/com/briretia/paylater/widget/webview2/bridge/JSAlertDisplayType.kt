/*
 * Decodes an alert's display style from the JSON strings highlight and normal.
 */
package com.briretia.paylater.widget.webview2.bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class JSAlertDisplayType {
    @SerialName("highlight")
    Highlight,
    @SerialName("normal")
    Normal
}
