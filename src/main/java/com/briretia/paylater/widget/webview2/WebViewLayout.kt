/*
 * The web container of the web screens (layout_web_view_default): a title bar (with a hairline
 * under it) and a DWebView.
 * setup makes the screen's config from the host and this provider and installs it; loadArgument
 * loads an Argument (GET, or POST with its postParams), showing its title, or else the page's.
 * Back (the bar's arrow or the system key) goes to the screen's callback first, then back in the
 * page's history, and closes the host when the page has no history (unless the page took Back).
 */
package com.briretia.paylater.widget.webview2

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import com.briretia.core.view.TitleBar
import com.briretia.paylater.widget.webview2.config.IWebViewConfig
import com.briretia.paylater.widget.webview2.config.LoadState
import com.briretia.paylater.widget.webview2.model.UiTheme
import webclient.BaseWebViewClient
import wendu.dsbridge.DWebView

class WebViewLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs), WebViewProvider {

    val titleBar = TitleBar(context)
    private var currentWebView: DWebView? = null
    override val webView: DWebView? get() = currentWebView

    private var host: WebViewHost? = null
    private var callback: WebViewCallback? = null
    private var fixedTitle: String? = null
    private var loadClient: BaseWebViewClient? = null

    init {
        orientation = VERTICAL
        // The hairline under the title bar: a divider between the bar and the page, drawn only
        // while the bar shows.
        dividerDrawable = GradientDrawable().apply { setColor(0x1F000000); setSize(1, 1) }
        showDividers = SHOW_DIVIDER_MIDDLE
        addView(titleBar, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        titleBar.setBackClickListener { goBack() }
    }

    internal fun setup(host: WebViewHost, theme: UiTheme, configBuilder: (WebViewHost, WebViewProvider) -> IWebViewConfig) {
        this.host = host
        titleBar.visibility = if (theme.isNavigationBarVisible) View.VISIBLE else View.GONE
        val view = DWebView(context)
        addView(view, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        currentWebView = view
        configBuilder(host, this).install(view) { title -> if (fixedTitle == null) titleBar.title = title }
        host.getActivity()?.onBackPressedDispatcher?.addCallback(host.getLifecycleOwner(), object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = goBack()
        })
        callback?.onHostChanged(host)
        callback?.onWebViewReady()
    }

    /**
     * Sets up a page without the title bar (an overlay or a tab) whose [client] is told the load
     * state: Update when a page is asked for.
     */
    fun setup(host: WebViewHost, client: BaseWebViewClient, configBuilder: (WebViewHost, WebViewProvider) -> IWebViewConfig) {
        loadClient = client
        setup(host, UiTheme(isNavigationBarVisible = false), configBuilder)
        client.onLoadStateChanged(LoadState.Initialized)
    }

    fun setUiStyleCallback(callback: WebViewCallback) {
        this.callback = callback
    }

    fun loadArgument(argument: Argument) {
        val view = webView ?: return
        loadClient?.onLoadStateChanged(LoadState.Update)
        fixedTitle = argument.title
        if (argument.title != null) titleBar.title = argument.title
        view.settings.setSupportZoom(argument.supportZoom)
        view.overScrollMode = argument.overScrollMode
        if (argument.loadMethod.equals("POST", ignoreCase = true)) {
            val body = argument.postParams.orEmpty().entries.joinToString("&") { (k, v) -> "${Uri.encode(k)}=${Uri.encode(v)}" }
            view.postUrl(argument.loadURL, body.toByteArray())
        } else {
            view.loadUrl(argument.loadURL)
        }
    }

    /** The auto-fill tap of a screen's form bar: the screen fills the page's form. */
    fun autoFill() {
        callback?.onAutoFillClick()
    }

    fun reload() {
        webView?.reload()
    }

    /** Removes the web view, which loads nothing more. */
    fun destroy() {
        val view = currentWebView ?: return
        currentWebView = null
        removeView(view)
        view.destroy()
    }

    /**
     * Set by the page (its setBackHook): Back is the page's. It goes back in the page's history
     * and never closes the screen; the page leaves by its own call (goBack, close).
     */
    var backHookEnabled = false

    /** Back asked for by the page itself (its goBack): Back as if the page held no hook. */
    fun goBackFromPage() = goBack(hooked = false)

    private fun goBack(hooked: Boolean = backHookEnabled) {
        if (callback?.onBackPressed() == true) return
        val view = webView
        if (view != null && view.canGoBack()) view.goBack() else if (!hooked) host?.finish()
    }
}
