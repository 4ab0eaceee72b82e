/*
 * Injects a DefaultWebViewActivity through generatedComponent when the activity first has a
 * context, during its creation. The cast requires the concrete activity to be a
 * DefaultWebViewActivity.
 */
package com.briretia.paylater.moudle.web

import com.briretia.commonbiz.mvvm.base.BaseBindingActivity
import databinding.FragmentWebViewBinding

/** What Hilt generates for [DefaultWebViewActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_DefaultWebViewActivity : BaseBindingActivity<FragmentWebViewBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            // The flag keeps injection to one call per activity instance.
            if (!injected) {
                injected = true
                (generatedComponent() as DefaultWebViewActivity_GeneratedInjector)
                    .injectDefaultWebViewActivity(this as DefaultWebViewActivity)
            }
        }
    }
}

interface DefaultWebViewActivity_GeneratedInjector {
    fun injectDefaultWebViewActivity(defaultWebViewActivity: DefaultWebViewActivity)
}
