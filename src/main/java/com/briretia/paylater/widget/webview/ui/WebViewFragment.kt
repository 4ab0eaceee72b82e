package com.briretia.paylater.widget.webview.ui

import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.briretia.commonbiz.R
import com.briretia.paylater.widget.webview.ui.WebViewActivity.Companion.WebViewArguments
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.UiThemeMapper
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.config.DefaultWebViewConfig
import databinding.FragmentWebViewBinding
import javax.inject.Inject

/**
 * The page of the in-app browser: shows the URL of its [WebViewArguments] in the web container
 * with the page bridge, the title (the arguments' or the page's) and the bar style they name.
 * Back goes back in the page's history, then closes the host activity; so does the page's close.
 */
open class WebViewFragment : WebViewFragment_Base<FragmentWebViewBinding>() {

    /** Builds the page's bridge from the app's services (the ones the page can call). */
    @Inject
    lateinit var jsBridgeFactory: JsBridgeFactory

    private val viewModel: WebViewModel by viewModels()

    override fun getLayoutId() = R.layout.layout_web_view_default

    override fun initViewBinding(binding: FragmentWebViewBinding) {
        val arguments = requireArguments().getSerializable("arguments") as WebViewArguments
        val argument = Argument(
            loadURL = arguments.loadUrl(),
            title = arguments.customTitle ?: arguments.title,
            uiTheme = arguments.actionBar ?: arguments.uiStyle,
        )
        // The page lives as long as this fragment: its Back handler goes with the fragment, and
        // its close ends the host activity.
        val host = object : WebViewBridge(requireActivity()) {
            override fun getLifecycleOwner() = viewLifecycleOwner
        }
        binding.webViewLayout.setup(host, UiThemeMapper.from(argument.uiTheme)) { webViewHost, provider ->
            DefaultWebViewConfig(webViewHost, provider, viewModel = viewModel, jsBridgeFactory = jsBridgeFactory)
        }
        binding.webViewLayout.loadArgument(argument)
    }

    companion object {
        fun newInstance(arguments: WebViewArguments) = WebViewFragment().apply {
            this.arguments = bundleOf("arguments" to arguments)
        }
    }
}
