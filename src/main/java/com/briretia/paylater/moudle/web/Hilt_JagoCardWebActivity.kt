package com.briretia.paylater.moudle.web

import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import databinding.FragmentWebViewBinding

/** What Hilt generates for [JagoCardWebActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_JagoCardWebActivity : BaseBindingActivity<FragmentWebViewBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as JagoCardWebActivity_GeneratedInjector)
                    .injectJagoCardWebActivity(this as JagoCardWebActivity)
            }
        }
    }
}

interface JagoCardWebActivity_GeneratedInjector {
    fun injectJagoCardWebActivity(jagoCardWebActivity: JagoCardWebActivity)
}
