package com.briretia.payment.bind.ui

import com.briretia.payment.bind.ui.base.BaseAddPaymentMethodActivity

/** What Hilt generates for [BindBankAccountActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_BindBankAccountActivity : BaseAddPaymentMethodActivity() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as BindBankAccountActivity_GeneratedInjector).injectBindBankAccountActivity(this as BindBankAccountActivity)
            }
        }
    }
}

interface BindBankAccountActivity_GeneratedInjector {
    fun injectBindBankAccountActivity(bindBankAccountActivity: BindBankAccountActivity)
}
