package com.briretia.paylater.quavivel

import databinding.FragmentWebViewBinding

/** What Hilt generates for [OAuthWebViewActivity] (@AndroidEntryPoint): the component injects it once it has a context. */
abstract class Hilt_OAuthWebViewActivity : BaseQuaviVelActivity<FragmentWebViewBinding>() {
    private var injected = false

    init {
        addOnContextAvailableListener {
            if (!injected) {
                injected = true
                (generatedComponent() as OAuthWebViewActivity_GeneratedInjector)
                    .injectOAuthWebViewActivity(this as OAuthWebViewActivity)
            }
        }
    }
}

interface OAuthWebViewActivity_GeneratedInjector {
    fun injectOAuthWebViewActivity(oAuthWebViewActivity: OAuthWebViewActivity)
}
