/*
 * Wraps one LoadState value so it can be passed as Serializable.
 */
package com.briretia.paylater.widget.webview2.model

import com.briretia.paylater.widget.webview2.config.LoadState
import java.io.Serializable

internal data class OfflineStateModel(val state: LoadState) : Serializable
