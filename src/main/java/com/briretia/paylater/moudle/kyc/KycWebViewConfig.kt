package com.briretia.paylater.moudle.kyc

import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.WebViewProvider
import com.briretia.paylater.widget.webview2.bridge.JsBridgeCallback
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.config.DefaultWebViewConfig

/**
 * The web config of a KYC step's page: the default config (offline package, bridge objects), with
 * the page's host calls answered by the step's own [customBridgeHandler] (its KYC info, module
 * submissions, header state and page jumps).
 */
class KycWebViewConfig(
    host: WebViewHost,
    provider: WebViewProvider,
    viewModel: WebViewModel,
    jsBridgeFactory: JsBridgeFactory,
    private val customBridgeHandler: JsBridgeCallback,
) : DefaultWebViewConfig(host, provider, viewModel, jsBridgeFactory) {

    override fun bridgeCallback(host: WebViewHost, viewModel: WebViewModel): JsBridgeCallback = customBridgeHandler
}
