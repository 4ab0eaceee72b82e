package com.briretia.paylater.moudle.paymentService

import android.content.Context
import android.os.Bundle
import com.alibaba.android.arouter.facade.callback.NavigationCallback
import com.alibaba.android.arouter.facade.template.IProvider

/** The add-payment-method service ([PaymentServiceNavigator.getPaymentRouteService]). */
interface IPaymentRouteService : IProvider {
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
