/*
 * Provides a fragment base that inflates its layout through data binding, stores the binding and
 * passes it to initView before returning a view, while initData waits for onActivityCreated. If
 * initLoadingHelper has been called by the time onCreateView returns, for example from initView,
 * the value from the loading helper's g() is returned when it is non-null; otherwise the binding
 * root is returned.
 */
package com.briretia.commonbiz.mvvm.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.p0_2
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.dylanc.loadinghelper.LoadingHelper

abstract class BaseBindingFragment<B : ViewDataBinding> : BaseFragment<Any>(), BindingView<B> {
    private var loadingHelper: LoadingHelper? = null
    /**
     * Assigned only in onCreateView, so getDataBinding throws UninitializedPropertyAccessException
     * before then; isDataBindingInitialized lets callers check first.
     */
    private lateinit var dataBinding: B
    protected open fun onLoadingRetry() {}
    protected fun getDataBinding(): B = dataBinding
    protected fun setDataBinding(binding: B) {
        dataBinding = binding
    }

    /**
     * initData runs here, after onCreateView, so it can rely on the binding being set.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dataBinding = DataBindingUtil.inflate<B>(inflater, getLayoutId(), container, false)
        setDataBinding(dataBinding)
        this.dataBinding.H(this)
        p0_2.D0(this.dataBinding.root, 8)
        p0_2.C0(getDataBinding().root, 4)
        initView(dataBinding)
        return loadingHelper?.g() ?: this.dataBinding.root
    }

    /**
     * Reads the lateinit state without touching the value, so it never throws.
     */
    fun isDataBindingInitialized() = ::dataBinding.isInitialized

    fun initLoadingHelper(view: View) {
        loadingHelper = LoadingHelper(view, null)
        loadingHelper?.o { onLoadingRetry() }
    }
}
