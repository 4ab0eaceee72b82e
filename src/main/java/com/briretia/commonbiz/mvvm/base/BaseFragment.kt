package com.briretia.commonbiz.mvvm.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.briretia.core.analytics.PageInfo
import componentsupport.ComponentOwner
import viewmodelsupport.ViewModelFactories

/**
 * A page of a screen: its layout inflated through data binding into [dataBinding] and bound by
 * [initViewBinding], then [initData]; [onShow] / [onHide] when a tab host shows or hides it; its
 * view models built by the app's component (its activity's when that is injected); its events
 * reported on [pageInfo].
 */
abstract class BaseFragment<B : ViewDataBinding> : Fragment() {
    protected lateinit var dataBinding: B

    @LayoutRes
    abstract fun getLayoutId(): Int

    abstract fun initViewBinding(binding: B)

    open fun initData() {}

    open fun onShow() {}

    open fun onHide() {}

    abstract fun getAnalyticsPage(): PageInfo

    protected val pageInfo: PageInfo
        get() = getAnalyticsPage()

    /** The component that injects this page and builds its view models: its activity's when that is injected, else the application's. */
    protected fun component(): Any =
        ((activity as? ComponentOwner) ?: (requireActivity().application as ComponentOwner)).generatedComponent()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactories.getComponentFactory(component(), super.defaultViewModelProviderFactory)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dataBinding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
        dataBinding.setLifecycleOwner(viewLifecycleOwner)
        return dataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewBinding(dataBinding)
        initData()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) onHide() else onShow()
    }
}
