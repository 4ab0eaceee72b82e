/*
 * Holds whether navigation can go back or forward; both default to false.
 */
package com.briretia.paylater.widget.webview2.model

import java.io.Serializable

internal data class BackClickModel(
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false
) : Serializable
