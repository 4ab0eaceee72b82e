/*
 * Decides where the offline KYC web page's submit result goes. In the card flow it signals Flutter
 * and opens the card status page in place of this one; in any other flow it defers to the parent
 * activity.
 */
package com.briretia.paylater.widget.webview.ui

import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.flutter.FlutterNavigator
import com.briretia.commonbiz.network.OfflineKycSubmitError
import com.briretia.commonbiz.network.OfflineKycSubmitResult
import com.briretia.paylater.moudle.kyc.webview.KYCOfflineWebViewActivity
import engine.FlutterManager
import flutterroute.FlutterRouteOptions

/** The card flow's KYC web step: the KYC web page, whose submitted result in the card flow opens the card status page. */
@Route(path = "/path/card_kyc_offline_web_view")
open class CardKYCOfflineWebViewActivity : KYCOfflineWebViewActivity() {
    override fun onSubmitError(e: OfflineKycSubmitError?) {
        super.onSubmitError(e)
    }

    override fun onSubmitResult(result: OfflineKycSubmitResult?) {
        val flutterRouteNavigator = FlutterNavigator()
        if (isCardFlow()) {
            // The KYC_RESULT event carries an empty map, so Flutter listeners learn that KYC was
            // submitted but do not receive the result object.
            FlutterManager.getInstance().getChannel().sendEvent("KYC_RESULT", emptyMap<String, Any>())
            flutterRouteNavigator.open(
                FlutterRouteOptions.Builder()
                    .setPath("/path/card/card_status")
                    .putExtra("uiStyle", "explain")
                    .setContext(this)
                    .build(),
                this
            )
            // Finishing right after requesting the status page takes this web page off the back
            // stack, so Back does not return to the submitted form.
            finish()
        } else {
            super.onSubmitResult(result)
        }
    }
}
