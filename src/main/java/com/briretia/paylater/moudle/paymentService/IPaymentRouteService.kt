package com.briretia.paylater.moudle.paymentService

import android.os.Bundle
import com.alibaba.android.arouter.facade.template.IProvider

/**
 * The add-payment-method service ([PaymentServiceNavigator.getPaymentRouteService]): takes a user
 * who has no payment method yet to the page where one is added.
 */
interface IPaymentRouteService : IProvider {
    fun onDirectPaymentRouter(extraMap: Bundle)
}
