/*
 * Injects a PpobWebViewFragment's members through the component that webComponent returns, once
 * the fragment is attached. The flag limits this to one injection per fragment instance.
 */
package com.briretia.paylater.moudle.stylewebview.ppob

import android.content.Context
import com.briretia.paylater.moudle.finance.webComponent
import com.briretia.paylater.widget.webview.common.AbstractWebFragment
import databinding.FragmentPpobWebViewBinding

/** What Hilt generates for [PpobWebViewFragment]: its host's component (see webComponent) injects it when it is attached. */
abstract class Hilt_PpobWebViewFragment : AbstractWebFragment<FragmentPpobWebViewBinding>() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A fragment instance can be attached more than once; later attaches skip injection.
        if (injected) return
        injected = true
        (webComponent() as PpobWebViewFragment_GeneratedInjector).injectPpobWebViewFragment(this as PpobWebViewFragment)
    }
}

interface PpobWebViewFragment_GeneratedInjector {
    fun injectPpobWebViewFragment(fragment: PpobWebViewFragment)
}
