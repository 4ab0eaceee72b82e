/*
 * Maps the JSON strings clickBlankArea and button to alert action kinds through
 * kotlinx.serialization.
 */
package com.briretia.paylater.widget.webview2.bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class JSAlertActionType {
    @SerialName("clickBlankArea")
    ClickBlankArea,
    @SerialName("button")
    Button
}
