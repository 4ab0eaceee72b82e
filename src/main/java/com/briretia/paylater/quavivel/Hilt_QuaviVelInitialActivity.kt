package com.briretia.paylater.quavivel

import databinding.JoliBoxInitialBinding

/** What Hilt generates for [QuaviVelInitialActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_QuaviVelInitialActivity : BaseQuaviVelActivity<JoliBoxInitialBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as QuaviVelInitialActivity_GeneratedInjector)
                    .injectQuaviVelInitialActivity(this as QuaviVelInitialActivity)
            }
        }
    }
}

interface QuaviVelInitialActivity_GeneratedInjector {
    fun injectQuaviVelInitialActivity(quaviVelInitialActivity: QuaviVelInitialActivity)
}
