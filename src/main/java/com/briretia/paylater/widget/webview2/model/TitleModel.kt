/*
 * Carries a page title, which may be null.
 */
package com.briretia.paylater.widget.webview2.model

import java.io.Serializable

internal data class TitleModel(
    val title: String?,
) : Serializable
