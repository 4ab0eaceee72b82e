package com.briretia.paylater.moudle.main.ui

import android.content.Context
import com.briretia.commonbiz.mvvm.base.BaseFragment
import databinding.FragmentHomeNoMerchantBinding

/**
 * What Hilt generates for [NoMerchantHomeFragment]: the page's component (the application's, as
 * the tab host is not injected) injects it when it is attached.
 */
abstract class Hilt_NoMerchantHomeFragment : BaseFragment<FragmentHomeNoMerchantBinding>() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (injected) return
        injected = true
        (component() as NoMerchantHomeFragment_GeneratedInjector)
            .injectNoMerchantHomeFragment(this as NoMerchantHomeFragment)
    }
}

interface NoMerchantHomeFragment_GeneratedInjector {
    fun injectNoMerchantHomeFragment(fragment: NoMerchantHomeFragment)
}
