package com.briretia.biometrics.kyc

/** What Hilt generates for [KYCLivenessActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_KYCLivenessActivity : BaseKYCLivenessActivity() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as KYCLivenessActivity_GeneratedInjector).injectKYCLivenessActivity(this as KYCLivenessActivity)
            }
        }
    }
}

interface KYCLivenessActivity_GeneratedInjector {
    fun injectKYCLivenessActivity(kycLivenessActivity: KYCLivenessActivity)
}
