/*
 * Wraps a PageLoadStatus so start and finish events travel as one serializable type.
 */
package com.briretia.paylater.widget.webview2.model

import java.io.Serializable

internal data class PageLoadStatusModel(val status: PageLoadStatus) : Serializable
