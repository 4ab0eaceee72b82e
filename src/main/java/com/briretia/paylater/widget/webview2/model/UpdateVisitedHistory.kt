/*
 * Records a visited URL, whether it was a reload, and a source URL.
 */
package com.briretia.paylater.widget.webview2.model

import java.io.Serializable

internal data class UpdateVisitedHistory(
    val url: String?,
    val isReload: Boolean,
    val sourceURL: String?
) : Serializable
