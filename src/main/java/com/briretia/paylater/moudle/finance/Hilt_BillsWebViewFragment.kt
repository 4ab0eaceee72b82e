package com.briretia.paylater.moudle.finance

import android.content.Context
import databinding.TransparentWebViewBinding

/** What Hilt generates for [BillsWebViewFragment]: its host's component (see webComponent) injects it when it is attached. */
abstract class Hilt_BillsWebViewFragment : BaseTabWebFragment<TransparentWebViewBinding>() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (injected) return
        injected = true
        (webComponent() as BillsWebViewFragment_GeneratedInjector).injectBillsWebViewFragment(this as BillsWebViewFragment)
    }
}

interface BillsWebViewFragment_GeneratedInjector {
    fun injectBillsWebViewFragment(fragment: BillsWebViewFragment)
}
