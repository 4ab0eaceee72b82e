/*
 * Ignores its Uri and ends every call by throwing NullPointerException.
 */
package com.briretia.paylater.widget.webview.ui

import android.net.Uri

private suspend fun shouldOverrideUrlLoading(uri: Uri) {
	// The owning client is not available here, so this always fails.
	throw NullPointerException()
}
