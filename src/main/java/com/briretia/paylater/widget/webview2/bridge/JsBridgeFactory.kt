/*
 * Makes the objects a web page can call through the bridge (registered on the page's DWebView).
 * The app's bridge, AtomeJSBridge, is not in the build yet (see build/excluded-sources.txt), so
 * for now a page gets no bridge object.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.WebViewHost
import javax.inject.Inject

class JsBridgeFactory @Inject constructor() {
    fun create(host: WebViewHost, viewModel: WebViewModel): List<Any> = emptyList()
}
