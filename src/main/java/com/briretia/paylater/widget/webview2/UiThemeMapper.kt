/*
 * Turns an Argument's uiTheme name into the container's display settings: "HIDE_NAVIGATION"
 * hides the title bar; no name (or another) keeps it.
 */
package com.briretia.paylater.widget.webview2

import com.briretia.paylater.widget.webview2.model.UiTheme

object UiThemeMapper {
    internal fun from(uiTheme: String?): UiTheme = when (uiTheme) {
        "HIDE_NAVIGATION" -> UiTheme(isNavigationBarVisible = false, modifyNavigationBarVisible = true)
        else -> UiTheme(isNavigationBarVisible = true)
    }
}
