package com.briretia.paylater.moudle.finance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import componentsupport.ComponentOwner
import com.briretia.paylater.widget.webview2.WebViewHost
import viewmodelsupport.ViewModelFactories

/**
 * Base of the finance web fragments: inflates the layout's binding, builds its view models with
 * the component of webComponent, and runs the web hooks: onAttachWebView then setupWebView when the view is made,
 * onDestroyWebView then onWebViewDestroyed when it goes.
 */
abstract class BaseBindingFragment<B : ViewDataBinding> : Fragment() {
    private var binding: B? = null

    abstract fun getLayoutId(): Int

    abstract fun setupWebView(binding: B)

    open fun onAttachWebView() {}

    open fun onDestroyWebView() {}

    open fun onWebViewDestroyed() {}

    open fun onHostBrowse(host: WebViewHost) {}

    fun requireBinding(): B = checkNotNull(binding) { "no view" }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactories.getComponentFactory(webComponent(), super.defaultViewModelProviderFactory)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = DataBindingUtil.inflate<B>(inflater, getLayoutId(), container, false)
        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onAttachWebView()
        setupWebView(requireBinding())
    }

    override fun onDestroyView() {
        onDestroyWebView()
        onWebViewDestroyed()
        binding = null
        super.onDestroyView()
    }
}


/**
 * The component that injects a finance web fragment and builds its view models: its activity's
 * when the activity is injected, else the application's (the tab host is not injected).
 */
internal fun Fragment.webComponent(): Any =
    ((activity as? ComponentOwner) ?: (requireActivity().application as ComponentOwner)).generatedComponent()
