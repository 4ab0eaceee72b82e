/*
 * Decodes the upper-case JSON string IMMERSION as the single navigation bar style.
 */
package com.briretia.paylater.widget.webview2.bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class NavigationBarStyleType {
    @SerialName("IMMERSION")
    Immersion
}
