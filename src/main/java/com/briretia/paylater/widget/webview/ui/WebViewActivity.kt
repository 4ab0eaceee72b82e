package com.briretia.paylater.widget.webview.ui

import android.app.Activity
import android.os.Build
import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.core.analytics.PageInfo
import java.io.Serializable
import proto.Page

/**
 * The general in-app browser: hosts a [WebViewFragment] that shows the page its "arguments" extra
 * ([WebViewArguments]) names. [start] / [Config.start] open it (or a screen built on it) by route
 * with a URL; the page's title, bar, bridge calls and Back are the fragment's.
 */
@Route(path = "/path/webview")
open class WebViewActivity : WebViewActivity_Base() {

    protected fun webViewArguments(): WebViewArguments? = if (Build.VERSION.SDK_INT >= 33) {
        intent.getSerializableExtra("arguments", WebViewArguments::class.java)
    } else {
        intent.getSerializableExtra("arguments") as? WebViewArguments
    }

    override fun pageInfo(): PageInfo =
        PageInfo(Page.PageName.WebViewPage, mapOf("initialUrl" to (webViewArguments()?.loadUrl() ?: "null")))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // A restored activity keeps the fragment the fragment manager brings back.
        if (savedInstanceState == null) {
            val arguments = webViewArguments()
            if (arguments == null || arguments.loadUrl().isBlank()) {
                finish()
                return
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.web_view_container, WebViewFragment.newInstance(arguments))
                .commit()
        }
    }

    companion object {
        /** Opens the browser screen at [path] on [params]' URL. */
        @JvmStatic
        fun start(activity: Activity?, path: String, params: Config.Params) = Config.start(activity, path, params)

        /**
         * What a caller gives the browser: the page's [url] (or its [path] on the web host), the
         * title ([customTitle] before [title]), and the bar style ([actionBar] before [uiStyle],
         * e.g. "HIDE_NAVIGATION").
         */
        data class WebViewArguments(
            val url: String = "",
            val path: String = "",
            val title: String? = null,
            val customTitle: String? = null,
            val actionBar: String? = null,
            val uiStyle: String? = null,
        ) : Serializable {
            fun loadUrl(): String = url.ifBlank { path }
        }
    }

    /** Opening the browser from a page that has only a URL. */
    object Config {
        data class Params(val url: String)

        @JvmStatic
        fun start(activity: Activity?, path: String, params: Config.Params) {
            ARouter.getInstance().build(path)
                .withSerializable("arguments", WebViewArguments(url = params.url))
                .navigation(activity)
        }
    }
}
