package com.briretia.paylater.moudle.kyc.webview

import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import databinding.FragmentWebViewBinding

/** What Hilt generates for [KYCOfflineWebViewActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_KYCOfflineWebViewActivity : BaseBindingActivity<FragmentWebViewBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as KYCOfflineWebViewActivity_GeneratedInjector)
                    .injectKYCOfflineWebViewActivity(this as KYCOfflineWebViewActivity)
            }
        }
    }
}

interface KYCOfflineWebViewActivity_GeneratedInjector {
    fun injectKYCOfflineWebViewActivity(kycOfflineWebViewActivity: KYCOfflineWebViewActivity)
}
