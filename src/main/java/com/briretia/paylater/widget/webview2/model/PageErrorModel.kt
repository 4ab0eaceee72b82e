/*
 * Carries an integer error code and a nullable message as one serializable value.
 */
package com.briretia.paylater.widget.webview2.model

import java.io.Serializable

internal data class PageErrorModel(val code: Int, val message: CharSequence?) : Serializable
