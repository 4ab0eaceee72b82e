/*
 * Injects KtpConfirmFragment's dependencies from the host activity's component on the first
 * attach. The host must be a ComponentOwner whose component implements the injector interface, or
 * the casts throw.
 */
package com.briretia.moudle.credit.fragment

import android.content.Context
import com.briretia.commonbiz.mvvm.base.BaseFragment
import componentsupport.ComponentOwner
import databinding.KtpConfirmBinding

/** What Hilt generates for [KtpConfirmFragment]: its host's component injects it when it is attached. */
abstract class Hilt_KtpConfirmFragment : BaseFragment<KtpConfirmBinding>() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The flag keeps a re-attached fragment from being injected twice.
        if (injected) return
        injected = true
        ((requireActivity() as ComponentOwner).generatedComponent() as KtpConfirmFragment_GeneratedInjector)
            .injectKtpConfirmFragment(this as KtpConfirmFragment)
    }
}

interface KtpConfirmFragment_GeneratedInjector {
    fun injectKtpConfirmFragment(ktpConfirmFragment: KtpConfirmFragment)
}
