package com.briretia.paylater.moudle.main.ui

import android.content.Context
import com.briretia.commonbiz.mvvm.base.BaseFragment
import componentsupport.ComponentOwner
import databinding.FragmentHomeNoMerchantBinding

/**
 * What Hilt generates for [NoMerchantHomeFragment]: the component (its activity's when that is
 * injected, else the application's: the tab host is not) injects it when it is attached.
 */
abstract class Hilt_NoMerchantHomeFragment : BaseFragment<FragmentHomeNoMerchantBinding>() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (injected) return
        injected = true
        val owner = (activity as? ComponentOwner) ?: (requireActivity().application as ComponentOwner)
        (owner.generatedComponent() as NoMerchantHomeFragment_GeneratedInjector)
            .injectNoMerchantHomeFragment(this as NoMerchantHomeFragment)
    }
}

interface NoMerchantHomeFragment_GeneratedInjector {
    fun injectNoMerchantHomeFragment(fragment: NoMerchantHomeFragment)
}
