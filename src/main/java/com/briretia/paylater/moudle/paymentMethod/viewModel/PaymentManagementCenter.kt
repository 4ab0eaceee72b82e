package com.briretia.paylater.moudle.paymentMethod.viewModel

import com.alibaba.android.arouter.facade.template.IProvider

/** The payment-method centre that [com.briretia.paylater.moudle.paymentService.PaymentServiceNavigator] looks up at /path/payment/management. */
interface PaymentManagementCenter : IProvider
