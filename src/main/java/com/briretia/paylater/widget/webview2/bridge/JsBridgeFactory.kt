/*
 * Makes the objects a web page can call through the bridge (registered on the page's DWebView):
 * the app's AtomeJSBridge, whose host calls go to the page's screen (HostBridgeCallback unless the
 * screen's config gives its own).
 */
package com.briretia.paylater.widget.webview2.bridge

import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.service.AppsFlyerService
import com.briretia.commonbiz.user.UserRepo
import com.briretia.commonbiz.utils.DeviceInfoService
import com.briretia.core.service.IMobileService
import com.briretia.paylater.EnumTypesHelper
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.WebViewHost
import javax.inject.Inject
import moengage.MoEngageManager
import paymentintent.PaymentIntent

class JsBridgeFactory @Inject constructor(
    val deepLinkHandler: DeepLinkHandler,
    private val globalConfigUtil: GlobalConfigUtil,
    private val appsFlyer: AppsFlyerService,
    private val deviceInfoService: DeviceInfoService,
    private val iMobileService: IMobileService,
    private val userRepo: UserRepo,
    private val paymentIntent: PaymentIntent,
    private val enumTypesHelper: EnumTypesHelper,
    private val moEngageManager: MoEngageManager,
) {
    fun create(
        host: WebViewHost,
        viewModel: WebViewModel,
        callback: JsBridgeCallback = HostBridgeCallback(host, viewModel),
    ): List<Any> {
        val bridge = AtomeJSBridge(
            deepLinkHandler, globalConfigUtil, appsFlyer, deviceInfoService, iMobileService,
            userRepo, paymentIntent, enumTypesHelper, moEngageManager,
        )
        bridge.setBridgeCallBack(callback)
        return listOf(bridge)
    }
}
