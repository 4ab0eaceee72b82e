package com.briretia.paylater.moudle.kyc.myinfo

import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import databinding.ActivityEnhancedKycBinding

/** What Hilt generates for [EnhancedKycActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_EnhancedKycActivity : BaseBindingActivity<ActivityEnhancedKycBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as EnhancedKycActivity_GeneratedInjector).injectEnhancedKycActivity(this as EnhancedKycActivity)
            }
        }
    }
}

interface EnhancedKycActivity_GeneratedInjector {
    fun injectEnhancedKycActivity(enhancedKycActivity: EnhancedKycActivity)
}
