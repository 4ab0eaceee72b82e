package com.briretia.paylater.moudle.merchant.ui

import android.content.Context
import componentsupport.ComponentOwner
import databinding.FragmentMerchantSkuListBinding

/** What Hilt generates for [SkuListFragment]: the app's component injects it when it is attached. */
abstract class Hilt_SkuListFragment : BaseViewBindingFragment<FragmentMerchantSkuListBinding>() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (injected) return
        injected = true
        ((requireActivity().application as ComponentOwner).generatedComponent() as SkuListFragment_GeneratedInjector)
            .injectSkuListFragment(this as SkuListFragment)
    }
}

interface SkuListFragment_GeneratedInjector {
    fun injectSkuListFragment(skuListFragment: SkuListFragment)
}
