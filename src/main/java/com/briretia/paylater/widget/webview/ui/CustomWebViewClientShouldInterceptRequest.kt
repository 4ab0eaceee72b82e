/*
 * Steps a non-null WebView back one page, then always throws NullPointerException.
 */
package com.briretia.paylater.widget.webview.ui

import android.webkit.WebView

private suspend fun shouldInterceptRequest(view: WebView?, token: String) {
	view?.goBack()
	// The owning client is not available here, so this always fails.
	throw NullPointerException()
}
