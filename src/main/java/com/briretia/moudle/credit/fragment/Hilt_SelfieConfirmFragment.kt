/*
 * Injects SelfieConfirmFragment's dependencies from the host activity's component on the first
 * attach. The host must be a ComponentOwner whose component implements the injector interface, or
 * the casts throw.
 */
package com.briretia.moudle.credit.fragment

import android.content.Context
import com.briretia.commonbiz.mvvm.base.BaseFragment
import componentsupport.ComponentOwner
import databinding.SelfieConfirmBinding

/** What Hilt generates for [SelfieConfirmFragment]: its host's component injects it when it is attached. */
abstract class Hilt_SelfieConfirmFragment : BaseFragment<SelfieConfirmBinding>() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The flag keeps a fragment that is attached again from being injected a second time.
        if (injected) return
        injected = true
        ((requireActivity() as ComponentOwner).generatedComponent() as SelfieConfirmFragment_GeneratedInjector)
            .injectSelfieConfirmFragment(this as SelfieConfirmFragment)
    }
}

interface SelfieConfirmFragment_GeneratedInjector {
    fun injectSelfieConfirmFragment(selfieConfirmFragment: SelfieConfirmFragment)
}
