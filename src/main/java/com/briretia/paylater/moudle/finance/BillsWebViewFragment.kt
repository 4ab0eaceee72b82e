/*
 * Loads a web page into a fragment and keeps the page's lifecycle in step with whether the
 * fragment is visible. The Argument read in onCreate drives the first load in initView. During
 * setup the host calls createWebConfig, which stores the BillsWebConfig whose lifecycleHandler
 * receives resume and pause events. Fragment results from the parent manager can hide or reveal
 * the page, or reload it for a sub-tab. Tab callbacks from the config are forwarded to
 * MainActivity on the UI thread.
 */
package com.briretia.paylater.moudle.finance

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import com.briretia.paylater.R
import com.briretia.paylater.moudle.main.ui.MainActivity
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.Argument
import com.briretia.paylater.widget.webview2.WebViewBridge
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.bridge.JsBridgeFactory
import com.briretia.paylater.widget.webview2.config.IWebViewConfig
import com.briretia.paylater.widget.webview2.config.LoadState
import javax.inject.Inject
import com.briretia.paylater.widget.webview2.WebViewCallback
import com.briretia.paylater.widget.webview2.WebViewProvider
import databinding.TransparentWebViewBinding
import webclient.BaseWebViewClient

class BillsWebViewFragment : Hilt_BillsWebViewFragment(), WebViewCallback {

    private val viewModel: WebViewModel by viewModels()
    /**
     * True while the "TransparentWebViewShow" result is in effect; dispatchLifecycleEvent drops
     * every event until "TransparentWebViewDismiss" clears it.
     */
    private var hidden = false

    @Inject
    lateinit var jsBridgeFactory: JsBridgeFactory

    override val layoutId: Int
        get() = R.layout.fragment_bills_web

    /**
     * Null until the host invokes the setup lambda, so visibility changes before that reach no
     * handler because every use is a safe call.
     */
    private var webConfig: BillsWebConfig? = null

    private var argument: Argument? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null unless the fragment was built with newInstance; then initView loads nothing
        // and the sub-tab listener does nothing.
        argument = arguments?.getSerializable("arguments") as? Argument
    }

    override fun initView(binding: TransparentWebViewBinding) {
        // Back on the tab goes to the page only while the tab's view exists.
        val webViewBridge = object : WebViewBridge(requireActivity()) {
            override fun getLifecycleOwner() = viewLifecycleOwner
        }
        // The trailing lambda is the only place webConfig is assigned.
        this.binding.webContainer.setup(
            webViewBridge,
            LoadStateClient(webViewBridge),
        ) { hostBrowse, iWebViewProvider ->
            createWebConfig(hostBrowse, iWebViewProvider)
        }
        this.binding.webContainer.setUiStyleCallback(this@BillsWebViewFragment)
        this.binding.webContainer.webView?.overScrollMode = View.OVER_SCROLL_NEVER
        // Only loadURL, title and loadMethod are copied into a new Argument; any other fields are
        // not passed to the host.
        argument?.loadURL?.let {
            this.binding.webContainer.loadArgument(
                Argument(
                    loadURL = it,
                    title = argument?.title,
                    loadMethod = argument?.loadMethod
                )
            )
        }
    }

    override fun onVisible() {
        super.onVisible()
        // The handler gets ON_RESUME before being told visibility changed.
        dispatchLifecycleEvent(Lifecycle.Event.ON_RESUME)
        webConfig?.lifecycleHandler()?.dispatch()
    }

    override fun onInvisible() {
        super.onInvisible()
        dispatchLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        webConfig?.lifecycleHandler()?.dispatch()
    }

    override fun registerResultListeners() {
        parentFragmentManager.setFragmentResultListener(
            "TransparentWebViewDismiss",
            this
        ) { _, result ->
            hidden = false
            onVisible()
        }
        parentFragmentManager.setFragmentResultListener(
            "TransparentWebViewShow",
            this
        ) { _, result ->
            dispatchLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            hidden = true
            webConfig?.lifecycleHandler()?.dispatch()
        }
        parentFragmentManager.setFragmentResultListener(
            "showSubTab",
            this
        ) { _, result ->
            val subTab = result.getString("subTab")
            if (subTab != null) {
                // The base is always the original loadURL, so repeated switches never stack
                // businessLine parameters. For example, a URL ending in "?a=1" with subTab "loan"
                // becomes one ending in "?a=1&businessLine=loan".
                val url = argument?.loadURL
                if (url != null) {
                    val uri = Uri.parse(url)
                    val newUrl = uri.buildUpon().appendQueryParameter("businessLine", subTab)
                        .toString()
                    binding.webContainer.loadArgument(
                        Argument(
                            loadURL = newUrl,
                            title = argument?.title,
                            loadMethod = argument?.loadMethod
                        )
                    )
                }
            }
        }
    }

    private fun dispatchLifecycleEvent(event: Lifecycle.Event) {
        // Also drops events while hidden, so an onVisible or onInvisible call from the base class
        // has no effect on the page until it is dismissed.
        if (hidden) return
        val handler = webConfig?.lifecycleHandler() ?: return
        handler.onLifecycleEvent(event)
    }

    private fun createWebConfig(
        hostBrowse: WebViewHost,
        iWebViewProvider: WebViewProvider,
    ): IWebViewConfig {
        val config =
            BillsWebConfig(
                hostBrowse,
                iWebViewProvider,
                viewModel,
                jsBridgeFactory,
                { tabName, show -> notifyMainTabSelected(tabName, show) },
                { type, autoLoading -> notifyMainTabRefresh(type, autoLoading) }
            )
        // Kept so the visibility methods and listeners can reach its lifecycleHandler.
        this.webConfig = config
        return config
    }

    private fun notifyMainTabSelected(tabName: String, showSubTab: Boolean) {
        // Dropped when the fragment is detached or the host is not a MainActivity. Posting to the
        // UI thread lets the config call this from any thread.
        activity?.let { host ->
            host.runOnUiThread {
                (host as? MainActivity)?.onMainTabSelected(tabName, showSubTab)
            }
        }
    }

    private fun notifyMainTabRefresh(tabName: String, autoLoading: Boolean) {
        activity?.let { host ->
            host.runOnUiThread {
                (host as? MainActivity)?.onMainTabRefresh(tabName, autoLoading)
            }
        }
    }

    companion object {
        fun newInstance(argument: Argument): BillsWebViewFragment {
            val fragment = BillsWebViewFragment()
            val bundle = Bundle()
            // The key must match the one read in onCreate.
            bundle.putSerializable("arguments", argument)
            fragment.arguments = bundle
            return fragment
        }
    }

    // Reports every load state as finished.
    class LoadStateClient(bridge: WebViewBridge) :
        BaseWebViewClient(bridge) {
        override fun onLoadStateChanged(state: LoadState) {
            super.onLoadStateChanged(LoadState.Done)
        }
    }

    fun clickRocketTab() {
        // Calls the page's "onRocketTabClick" handler with no arguments; nothing happens if the
        // web view is null.
        binding.webContainer.webView?.callHandler(
            "onRocketTabClick",
            null as Array<Any?>?
        )
    }


    /**
     * These three overrides defer to WebViewCallback's default behaviour.
     */
    override fun onWebViewReady() {
        super<WebViewCallback>.onWebViewReady()
    }

    override fun onHostChanged(host: WebViewHost) {
        super<WebViewCallback>.onHostChanged(host)
    }

    override fun onBackPressed(): Boolean {
        return super<WebViewCallback>.onBackPressed()
    }

    override fun release() {
        // Uses binding, so it must run while the view binding still exists.
        binding.webContainer.destroy()
    }
}
