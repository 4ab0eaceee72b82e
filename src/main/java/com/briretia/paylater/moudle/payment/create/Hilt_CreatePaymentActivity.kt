/*
 * Injects CreatePaymentActivity through the activity's generated component when a context first
 * becomes available. The interface below is the type that component is cast to for the call.
 */
package com.briretia.paylater.moudle.payment.create

import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import databinding.ActivityCreatePaymentBinding

/** What Hilt generates for [CreatePaymentActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_CreatePaymentActivity : BaseBindingActivity<ActivityCreatePaymentBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            // The flag is set before injecting, so this instance is injected at most once.
            if (!injected) {
                injected = true
                (generatedComponent() as CreatePaymentActivity_GeneratedInjector).injectCreatePaymentActivity(this as CreatePaymentActivity)
            }
        }
    }
}

interface CreatePaymentActivity_GeneratedInjector {
    fun injectCreatePaymentActivity(createPaymentActivity: CreatePaymentActivity)
}
