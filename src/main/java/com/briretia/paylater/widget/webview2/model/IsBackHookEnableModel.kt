/*
 * Wraps a single serializable flag, isBackHookEnabled, which defaults to false.
 */
package com.briretia.paylater.widget.webview2.model

import java.io.Serializable

internal data class IsBackHookEnableModel(val isBackHookEnabled: Boolean = false) : Serializable
