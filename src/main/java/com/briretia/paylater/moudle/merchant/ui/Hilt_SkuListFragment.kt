package com.briretia.paylater.moudle.merchant.ui

import android.content.Context
import com.briretia.commonbiz.mvvm.base.BaseFragment
import databinding.FragmentMerchantSkuListBinding

/** What Hilt generates for [SkuListFragment]: the page's component injects it when it is attached. */
abstract class Hilt_SkuListFragment : BaseFragment<FragmentMerchantSkuListBinding>() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (injected) return
        injected = true
        (component() as SkuListFragment_GeneratedInjector).injectSkuListFragment(this as SkuListFragment)
    }
}

interface SkuListFragment_GeneratedInjector {
    fun injectSkuListFragment(skuListFragment: SkuListFragment)
}
