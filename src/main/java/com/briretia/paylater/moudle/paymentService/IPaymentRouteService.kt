package com.briretia.paylater.moudle.paymentService

import android.content.Context
import android.os.Bundle
import com.alibaba.android.arouter.facade.callback.NavigationCallback
import com.alibaba.android.arouter.facade.template.IProvider

/**
 * The payment module's routing service (route "/paymentV1/PaymentBindingService"): takes a user
 * who has no payment method yet to the page where one is added.
 */
interface IPaymentRouteService : IProvider {
    fun onDirectPaymentRouter(extraMap: Bundle)

    /** Opens the screen that adds a payment method of [paymentMethodType], with [extras]. */
    fun navigate(
        context: Context?,
        paymentMethodType: String?,
        extras: Bundle,
        requestCode: Int,
        navigation: Function1<*, *>?,
        callback: NavigationCallback?,
    )
}
