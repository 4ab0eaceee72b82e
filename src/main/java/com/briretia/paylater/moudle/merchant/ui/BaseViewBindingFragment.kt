package com.briretia.paylater.moudle.merchant.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.briretia.core.analytics.PageInfo
import componentsupport.ComponentOwner
import viewmodelsupport.ViewModelFactories

/**
 * A tab page of a merchant page: its layout [layoutId] through data binding, bound by
 * [initViewBinding], then [initData]. [binding] exists from onCreateView to onDestroyView
 * ([hasBinding]). Its view models are built by the app's component; its events are reported on
 * the host screen's [pageInfo].
 */
abstract class BaseViewBindingFragment<B : ViewDataBinding> : Fragment() {
    private var viewBinding: B? = null

    protected val binding: B
        get() = checkNotNull(viewBinding) { "the view of ${javaClass.simpleName} is not created" }

    protected abstract val layoutId: Int

    protected val pageInfo: PageInfo?
        get() = (activity as? com.briretia.commonbiz.mvvm.base.BaseActivity)?.pageInfo()

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactories.getComponentFactory(
            (requireActivity().application as ComponentOwner).generatedComponent(),
            super.defaultViewModelProviderFactory,
        )

    protected fun hasBinding() = viewBinding != null

    protected abstract fun initViewBinding(binding: B)

    protected open fun initData() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val inflated = DataBindingUtil.inflate<B>(inflater, layoutId, container, false)
        viewBinding = inflated
        return inflated.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewBinding(binding)
        initData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewBinding = null
    }
}
