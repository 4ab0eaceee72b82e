package com.briretia.paylater.moudle.paymentService

import android.os.Bundle
import com.alibaba.android.arouter.facade.template.IProvider

/**
 * The payment module's routing service (route "/paymentV1/PaymentBindingService"): takes a user
 * who has no payment method yet to the page where one is added.
 */
interface IPaymentRouteService : IProvider {
    fun onDirectPaymentRouter(extraMap: Bundle)
}
