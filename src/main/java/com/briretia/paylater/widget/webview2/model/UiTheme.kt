/*
 * Holds three display settings (immersion, navigation bar visibility, light status bar icons),
 * each beside its own modify flag; every field defaults to false.
 */
package com.briretia.paylater.widget.webview2.model

import java.io.Serializable

internal data class UiTheme(
    val isImmersion: Boolean = false,
    val modifyImmersion: Boolean = false,
    val isNavigationBarVisible: Boolean = false,
    val modifyNavigationBarVisible: Boolean = false,
    val isStatusBarIconLight: Boolean = false,
    val modifyStatusBarIconLight: Boolean = false,
) : Serializable
