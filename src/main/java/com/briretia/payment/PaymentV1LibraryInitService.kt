/*
 * Initializes the payment SDK when this router provider is set up, using the application context
 * when none is passed, and then registers the application with the SDK.
 */
package com.briretia.payment

import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.facade.template.IProvider
import com.blankj.utilcode.util.Utils
import paymentsdk.PaymentSdk
import timber.log.Timber

@Route(path = "/payment/PaymentLibraryInitService")
class PaymentV1LibraryInitService: IProvider {
    override fun init(context: Context?) {
        Timber.d("PaymentV1LibraryInitService init !!")
        PaymentSdk.init(context ?: Utils.getApp())
        PaymentSdk.registerApplication(Utils.getApp())
    }
}
