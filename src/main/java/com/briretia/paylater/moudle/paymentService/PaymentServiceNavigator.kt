/*
 * Gets payment services from ARouter by route path and casts each result to the type the caller
 * expects. If a path resolves to nothing or to another type, the cast throws.
 */
package com.briretia.paylater.moudle.paymentService

import com.briretia.paylater.moudle.paymentMethod.viewModel.PaymentManagementCenter
import com.alibaba.android.arouter.launcher.ARouter as RouterFacade

internal object PaymentServiceNavigator {
    fun getPaymentPayService(): IPaymentPayService {
        return RouterFacade.getInstance().build("/payment/PaymentPayService").navigation() as IPaymentPayService
    }

    fun getPaymentManagementCenter(): PaymentManagementCenter {
        // This path starts with "/path/" while the other two start with "/payment/".
        return RouterFacade.getInstance().build("/path/payment/management").navigation() as PaymentManagementCenter
    }

    fun getPaymentRouteService(): IPaymentRouteService {
        return RouterFacade.getInstance().build("/payment/PaymentBindingService").navigation() as IPaymentRouteService
    }
}
