package com.briretia.paylater.widget.webview.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment

/**
 * Base of the fragments that show a web page: inflates the page's layout ([getLayoutId]) into its
 * binding and hands the binding to [initViewBinding] once the view exists.
 */
abstract class AbstractWebFragment<B : ViewDataBinding> : Fragment() {
    protected lateinit var binding: B

    @LayoutRes
    abstract fun getLayoutId(): Int

    abstract fun initViewBinding(binding: B)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, getLayoutId(), container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewBinding(binding)
    }

    companion object {
        /** The page a web fragment opens. */
        data class Arguments(val url: String) : java.io.Serializable
    }
}
