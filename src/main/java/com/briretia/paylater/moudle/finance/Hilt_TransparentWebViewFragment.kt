package com.briretia.paylater.moudle.finance

import android.content.Context
import databinding.TransparentWebViewBinding

/** What Hilt generates for [TransparentWebViewFragment]: its host's component (see webComponent) injects it when it is attached. */
abstract class Hilt_TransparentWebViewFragment : BaseBindingFragment<TransparentWebViewBinding>() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (injected) return
        injected = true
        (webComponent() as TransparentWebViewFragment_GeneratedInjector).injectTransparentWebViewFragment(this as TransparentWebViewFragment)
    }
}

interface TransparentWebViewFragment_GeneratedInjector {
    fun injectTransparentWebViewFragment(fragment: TransparentWebViewFragment)
}
