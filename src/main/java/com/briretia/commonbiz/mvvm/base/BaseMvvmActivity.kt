package com.briretia.commonbiz.mvvm.base

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

/**
 * A screen whose layout is inflated through data binding. onCreate runs the hooks in order:
 * setupWindow (in BaseActivity), the layout from getLayoutId, onBindingCreated, initView,
 * initData.
 */
abstract class BaseMvvmActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DataBindingUtil.setContentView<ViewDataBinding>(this, getLayoutId())
        onBindingCreated(binding)
        initView()
        initData()
    }

    @LayoutRes
    protected abstract fun getLayoutId(): Int

    /** The inflated layout's binding, before initView; cast it to the layout's binding class. */
    protected open fun onBindingCreated(bind: ViewDataBinding) {}

    protected open fun initView() {}

    protected open fun initData() {}
}
