package com.briretia.paylater.moudle.login.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import com.briretia.core.analytics.AnalyticsPage

/**
 * A sign-in page: its layout through data binding, bound by [initViewBinding], then [initData];
 * its events are reported on [pageInfo].
 */
abstract class LoginBaseFragment<B : ViewDataBinding> : Fragment() {
    protected lateinit var binding: B

    abstract val pageInfo: AnalyticsPage

    protected val trackPage: AnalyticsPage
        get() = pageInfo

    @LayoutRes
    abstract fun getLayoutId(): Int

    abstract fun initViewBinding(binding: B)

    open fun initData() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewBinding(binding)
        initData()
    }
}
