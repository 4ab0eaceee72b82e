package com.briretia.paylater.moudle.paymentMethod.viewModel

import com.alibaba.android.arouter.facade.template.IProvider

/** The payment-method management service (route "/path/payment/management"). */
interface PaymentManagementCenter : IProvider
