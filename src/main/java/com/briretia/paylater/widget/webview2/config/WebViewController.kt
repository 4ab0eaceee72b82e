/*
 * The config of a page shown over another screen (TransparentWebViewFragment): the default
 * config, but close data goes to onComplete instead of the activity's result; a close without
 * data calls onClose and closes the host.
 */
package com.briretia.paylater.widget.webview2.config

import android.os.Bundle
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.WebViewProvider
import com.briretia.paylater.widget.webview2.bridge.HostBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory

class WebViewController(
    host: WebViewHost,
    webViewProvider: WebViewProvider,
    viewModel: WebViewModel,
    jsBridgeFactory: JsBridgeFactory,
    private val onComplete: (Bundle) -> Unit,
    private val onClose: () -> Unit,
) : DefaultWebViewConfig(host, webViewProvider, viewModel, jsBridgeFactory) {

    override fun bridgeCallback(host: WebViewHost, viewModel: WebViewModel): JsBridgeCallback =
        object : HostBridgeCallback(host, viewModel) {
            override fun closePage(result: Bundle?) {
                if (result != null) {
                    onComplete(result)
                } else {
                    onClose()
                    super.closePage(null)
                }
            }
        }
}
