/*
 * Injects MerchantWebViewActivity when its context first becomes available, by casting the
 * activity's generated component to the injector interface below and passing itself in.
 */
package com.briretia.paylater.moudle.web

import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import databinding.FragmentWebViewBinding

/** What Hilt generates for [MerchantWebViewActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_MerchantWebViewActivity : BaseBindingActivity<FragmentWebViewBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            // The flag keeps the listener from injecting more than once for the same instance.
            if (!injected) {
                injected = true
                (generatedComponent() as MerchantWebViewActivity_GeneratedInjector)
                    .injectMerchantWebViewActivity(this as MerchantWebViewActivity)
            }
        }
    }
}

interface MerchantWebViewActivity_GeneratedInjector {
    fun injectMerchantWebViewActivity(merchantWebViewActivity: MerchantWebViewActivity)
}
