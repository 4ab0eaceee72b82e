/*
 * Picks a navigation target for a payment method type and launches it. USER_CARD and EDDA map
 * straight to native routes. E_WALLET and BANK_ACCOUNT build a web postcard from an initial URL.
 * Any other type first tries routeByPaymentConfig on the extras and falls back to a Flutter page.
 * The chosen postcard is launched with a request code when the context is an Activity, and plainly
 * otherwise.
 */
package com.briretia.payment

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.facade.callback.NavigationCallback
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.flutter.FlutterNavigator
import com.briretia.commonbiz.network.PaymentConfig
import com.briretia.commonbiz.network.PaymentMethodConfigInfo
import com.briretia.commonbiz.router.navigateWithResult
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.moudle.paymentService.IPaymentRouteService
import com.briretia.paylater.widget.webview2.Argument
import flutterroute.FlutterRouteOptions

@Route(path = "/payment/PaymentBindingService")
class PaymentRouteService : IPaymentRouteService {
    override fun init(context: Context?) {
    }

    /** No type chosen yet (the home tab's Start): the route the payment config or the Flutter page picks. */
    override fun onDirectPaymentRouter(extraMap: Bundle) = navigate(null, null, extraMap, 0, null, null)

    /**
     * Returns a route only when exactly one bindable method other than APPLE_PAY is configured and
     * its type is USER_CARD or EDDA. For example, a bindable USER_CARD plus a bindable APPLE_PAY
     * gives /payment/card, while two bindable cards give null. A missing config also gives null.
     */
    private fun routeByPaymentConfig(extras: Bundle): Postcard? {
        var result: Postcard? = null
        // On API 33 and above the typed getSerializable is used. Older versions use the untyped
        // call with a safe cast, so a value of the wrong type yields null.
        val paymentConfig: PaymentConfig? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            (extras.getSerializable("paymentMethodConfig", PaymentConfig::class.java))
        else
            ((extras.getSerializable("paymentMethodConfig")
                    as? PaymentConfig)?.let { it }
                    ?: run { null })
        paymentConfig?.run {
            val paymentMethodInfo: List<PaymentMethodConfigInfo> = this.paymentMethodInfo

            val list: MutableList<PaymentMethodConfigInfo> = arrayListOf()
            paymentMethodInfo
                .forEach {
                    if (it.bindable && it.paymentMethodType != "APPLE_PAY") {
                        list.add(it)
                    }
                }
            if (list.size == 1) {
                val item = list.elementAtOrNull(0)
                result = when (item?.paymentMethodType) {
                    "USER_CARD" -> ARouter.getInstance().build("/payment/card").with(extras)
                    "EDDA" -> ARouter.getInstance().build("/payment/bank_account").with(extras)
                    else -> null
                }

            }

        }
        return result
    }

    override fun navigate(
        context: Context?,
        paymentMethodType: String?,
        extras: Bundle,
        requestCode: Int,
        navigation: Function1<*, *>?,
        callback: NavigationCallback?,
    ) {
        var result: Postcard? = null
        when (paymentMethodType) {
            "USER_CARD" -> {
                result = ARouter.getInstance().build("/payment/card").with(extras)
            }
            "EDDA" -> {
                result = ARouter.getInstance().build("/payment/bank_account").with(extras)
            }
            "E_WALLET", "BANK_ACCOUNT" -> {
                val url = extras.getString("initialUrl", "")
                val initialUrl = if (!url.startsWith("http")) {
                    "${AppEnv.getBaseUrl()}${url.removePrefix("/")}"
                } else url
                result = ARouter.getInstance().build("/path/default_web_view").withSerializable("arguments",
                    Argument(
                        loadURL = initialUrl,
                        uiTheme = "HIDE_NAVIGATION"
                    )
                )
            }
            else -> {
                result = routeByPaymentConfig(extras)
                // The Flutter page is opened here and onArrival is reported with null, because
                // result stays null and nothing below navigates.
                if (result == null) {
                    val postCard = FlutterRouteOptions.Builder().setPath("/path/kyc/payment_method").setContext(context)
                    postCard.putExtra("extra", extras.keySet().associateWith { extras.get(it) })
                    FlutterNavigator().open(postCard.build(), context)
                    callback?.onArrival(null)
                }
            }
        }

        if (context is Activity) {
            val activity = context
            // When a navigation function is given, only navigateWithResult is used; the plain
            // navigation call runs only when it is null. A non-Activity context drops requestCode.
            navigation?.let {
                if (result != null) {
                    result!!.navigateWithResult(activity, requestCode, navigation, callback)
                }
            } ?: result?.navigation(activity, requestCode, callback)
        } else {
            result?.navigation(context, callback)
        }
    }
}
