/*
 * Injects the dialog fragment on its first onAttach by casting the host activity's generated
 * component to the injector interface below, then hands view-model creation to a factory built
 * from that activity and the base fragment's own default factory.
 */
package com.briretia.paylater.moudle.web

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.briretia.commonbiz.mvvm.base.BaseBottomSheetDialogFragment
import componentsupport.ComponentOwner
import viewmodelsupport.ViewModelFactories

/**
 * What Hilt generates for [DefaultWebViewDialogFragment]: its host's component injects it when it
 * is attached and builds its view models.
 */
abstract class Hilt_DefaultWebViewDialogFragment : BaseBottomSheetDialogFragment() {
    private var injected = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // An attach after a detach returns here, so members are injected only once per fragment
        // instance.
        if (injected) return
        injected = true
        ((requireActivity() as ComponentOwner).generatedComponent() as DefaultWebViewDialogFragment_GeneratedInjector)
            .injectDefaultWebViewDialogFragment(this as DefaultWebViewDialogFragment)
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactories.getActivityFactory(requireActivity(), super.defaultViewModelProviderFactory)
}

/**
 * The component is cast to this interface; if it does not implement it, the cast throws in
 * onAttach.
 */
interface DefaultWebViewDialogFragment_GeneratedInjector {
    fun injectDefaultWebViewDialogFragment(defaultWebViewDialogFragment: DefaultWebViewDialogFragment)
}
