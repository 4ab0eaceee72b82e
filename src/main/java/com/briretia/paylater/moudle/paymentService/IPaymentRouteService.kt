package com.briretia.paylater.moudle.paymentService

import com.alibaba.android.arouter.facade.template.IProvider

/** The add-payment-method service ([PaymentServiceNavigator.getPaymentRouteService]). */
interface IPaymentRouteService : IProvider
