/*
 * Carries one integer progress value; nothing here limits its range.
 */
package com.briretia.paylater.widget.webview2.model

import java.io.Serializable

internal data class ProgressModel(
    val progress: Int,
) : Serializable
