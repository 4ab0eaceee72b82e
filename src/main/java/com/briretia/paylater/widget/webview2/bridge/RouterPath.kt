/*
 * Decodes router targets from JSON; readContract is the single path defined here.
 */
package com.briretia.paylater.widget.webview2.bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RouterPath {
    @SerialName("readContract")
    ReadContract
}
