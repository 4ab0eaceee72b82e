package com.briretia.paylater.moudle.paymentService

import com.briretia.paylater.moudle.paymentMethod.viewModel.PaymentManagementCenter
import router.RouterFacade

/**
 * Each call resolves the route again. The cast throws if navigation returns null or another type.
 */
internal object PaymentServiceNavigator {
    fun getPaymentPayService(): IPaymentPayService {
        return RouterFacade.getRouter().build("/paymentV1/PaymentPayService").navigation() as IPaymentPayService
    }

    fun getPaymentManagementCenter(): PaymentManagementCenter {
        return RouterFacade.getRouter().build("/path/payment/management").navigation() as PaymentManagementCenter
    }

    fun getPaymentRouteService(): IPaymentRouteService {
        return RouterFacade.getRouter().build("/paymentV1/PaymentBindingService").navigation() as IPaymentRouteService
    }
}
