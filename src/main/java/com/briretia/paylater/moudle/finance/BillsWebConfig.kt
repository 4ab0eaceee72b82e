/*
 * Wires the bills tab page to its tab host only through the two lambdas given at construction; the
 * config keeps no other state and inherits everything else from DefaultWebViewConfig.
 */
package com.briretia.paylater.moudle.finance

import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.WebViewProvider
import com.briretia.paylater.widget.webview2.bridge.HostBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.config.DefaultWebViewConfig

/**
 * The config of the bills tab page: the default config, and the page's two tab calls go to its
 * tab host (setTabbarNotificationState to onTabSelected, switchTabIconToRocket to onTabRefresh).
 */
class BillsWebConfig(
    host: WebViewHost,
    webViewProvider: WebViewProvider,
    viewModel: WebViewModel,
    jsBridgeFactory: JsBridgeFactory,
    private val onTabSelected: (String, Boolean) -> Unit,
    private val onTabRefresh: (String, Boolean) -> Unit,
) : DefaultWebViewConfig(host, webViewProvider, viewModel, jsBridgeFactory) {

    /**
     * Builds a new callback on each call, bound to the host and view model passed here; the
     * anonymous object captures this config's two lambdas.
     */
    override fun bridgeCallback(host: WebViewHost, viewModel: WebViewModel): JsBridgeCallback =
        object : HostBridgeCallback(host, viewModel) {
            // Arguments pass through in order, so a page call ("bills", true) reaches the host as
            // ("bills", true).
            override fun setTabbarNotificationState(tabName: String, showNotification: Boolean) =
                onTabSelected(tabName, showNotification)

            override fun switchTabIconToRocket(tabName: String, showRocket: Boolean) =
                onTabRefresh(tabName, showRocket)
        }
}
