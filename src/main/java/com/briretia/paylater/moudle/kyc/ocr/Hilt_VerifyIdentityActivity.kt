package com.briretia.paylater.moudle.kyc.ocr

import databinding.ActivityVerifyIdentityBinding

/** What Hilt generates for [VerifyIdentityActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_VerifyIdentityActivity : BaseOcrModuleActivity<ActivityVerifyIdentityBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as VerifyIdentityActivity_GeneratedInjector).injectVerifyIdentityActivity(this as VerifyIdentityActivity)
            }
        }
    }
}

interface VerifyIdentityActivity_GeneratedInjector {
    fun injectVerifyIdentityActivity(verifyIdentityActivity: VerifyIdentityActivity)
}
