package com.briretia.paylater.moudle.paymentService

import com.alibaba.android.arouter.facade.template.IProvider

/** The payment module's pay service (route "/paymentV1/PaymentPayService"). */
interface IPaymentPayService : IProvider
