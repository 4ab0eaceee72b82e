package com.briretia.paylater.moudle.finance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import viewmodelsupport.ViewModelFactories

/**
 * Base of a tab's web fragment (BillsWebViewFragment): builds its view models with webComponent's
 * component, inflates [layoutId] into [binding] and hands it to initView, registers its fragment result
 * listeners once, tells onVisible / onInvisible when it is shown or hidden (resume and pause, and
 * a tab host's hide / show), and calls release before its view goes.
 */
abstract class BaseTabWebFragment<B : ViewDataBinding> : Fragment() {
    private var viewBinding: B? = null

    protected val binding: B get() = checkNotNull(viewBinding) { "no view" }

    abstract val layoutId: Int

    abstract fun initView(binding: B)

    open fun registerResultListeners() {}

    open fun onVisible() {}

    open fun onInvisible() {}

    open fun release() {}

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactories.getComponentFactory(webComponent(), super.defaultViewModelProviderFactory)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerResultListeners()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = DataBindingUtil.inflate<B>(inflater, layoutId, container, false)
        viewBinding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(binding)
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) onVisible()
    }

    override fun onPause() {
        super.onPause()
        if (!isHidden) onInvisible()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) onInvisible() else onVisible()
    }

    override fun onDestroyView() {
        release()
        viewBinding = null
        super.onDestroyView()
    }
}
