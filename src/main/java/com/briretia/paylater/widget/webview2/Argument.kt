/*
 * Bundles a URL to load with optional request and display settings into one serializable value.
 */
package com.briretia.paylater.widget.webview2

import java.io.Serializable

data class Argument(
    val loadURL: String,
    val title: String? = null,
    val sourceURL: String? = null,
    val loadMethod: String? = null,
    val postParams: Map<String, String>? = null,
    val supportZoom: Boolean = false,
    var overScrollMode: Int = 0,
    var uiTheme: String? = null,
    val extra: Map<String, Any> = emptyMap()
) : Serializable {

    val shouldCollectUrlChain: Boolean
        get() {
            // Yields false when the key is missing or its value is not a Boolean.
            return extra["shouldCollectUrlChain"] as? Boolean ?: false
        }
}
