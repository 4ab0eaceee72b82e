package com.briretia.paylater.moudle.kyc.ocr.fragment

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
 * A page of the OCR step that works through its layout's binding: [getLayoutId] is inflated into
 * [dataBinding], handed to [initViewBinding], then [initData] runs.
 */
abstract class BaseBindingFragment2<B : ViewDataBinding> : Fragment() {
    protected lateinit var dataBinding: B

    /** Its view models are built by the app's component, as its activity's are. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactories.getActivityFactory(requireActivity(), super.defaultViewModelProviderFactory)

    abstract fun getLayoutId(): Int

    abstract fun initViewBinding(binding: B)

    abstract fun initData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dataBinding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
        return dataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewBinding(dataBinding)
        initData()
    }
}
