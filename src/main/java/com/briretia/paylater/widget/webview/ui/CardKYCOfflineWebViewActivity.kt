package com.briretia.paylater.widget.webview.ui

import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.boost.AppServiceLocator
import com.briretia.commonbiz.flutter.FlutterRouteNavigator
import com.briretia.commonbiz.network.OfflineKycSubmitError
import com.briretia.commonbiz.network.OfflineKycSubmitResult
import flutterroute.FlutterRouteRequest

@Route(path = "/path/card_kyc_offline_web_view")
open class CardKYCOfflineWebViewActivity : OfflineKycBaseActivity() {
    override fun onSubmitError(e: OfflineKycSubmitError?) {
        super.onSubmitError(e)
    }

    override fun onSubmitResult(result: OfflineKycSubmitResult?) {
        val flutterRouteNavigator = FlutterRouteNavigator()
        // In the card flow, listeners get the KYC_RESULT event before the card status page opens,
        // and this screen finishes instead of running the base result handling.
        if (getViewModel().isCardFlow()) {
            AppServiceLocator.getInstance().getEventChannel().sendEvent("KYC_RESULT", emptyMap())
            flutterRouteNavigator.navigate(
                FlutterRouteRequest.FlutterRouteRequestBuilder()
                    .path("/path/card/card_status")
                    .param("uiStyle", "explain")
                    .build()
            )
            finish()
        } else {
            super.onSubmitResult(result)
        }
    }
}
