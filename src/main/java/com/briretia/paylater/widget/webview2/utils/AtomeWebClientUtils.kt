package com.briretia.paylater.widget.webview2.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.webkit.WebViewAssetLoader

import com.briretia.commonbiz.cache.CommonCache
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.paylater.utils.RedirectResolver
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.widget.webview.WebViewAssetLoaders
import com.briretia.paylater.widget.webview.ui.FileChooserHandler
import com.briretia.paylater.widget.webview.ui.vm.WebViewModel
import com.briretia.paylater.widget.webview2.WebViewHost
import com.briretia.paylater.widget.webview2.config.IWebViewConfig
import com.briretia.paylater.widget.webview2.utils.handler.WebDeepLinkHandler

import java.io.ByteArrayInputStream
import java.net.URISyntaxException

import proto.ActionOuterClass
import proto.Page

import timber.log.Timber

object AtomeWebClientUtils {

    /**
     * A null view model yields an empty string. A non-blank cached script is emitted directly.
     * Otherwise the view model's responseBody is mapped: the body is read into a string and stored
     * in the cache, so later calls take the cached branch without waiting on the view model.
     */
    fun getUserJs(viewModel: WebViewModel?): LiveData<String?> {
        if (viewModel == null) {
            return liveData { emit("") }
        }
        val cacheJs = CommonCache.instance.userJs
        return if (cacheJs.isNotBlank()) {
            liveData {
                emit(cacheJs)
            }
        } else {
            viewModel.getMainData().map {
                val js = it.string()
                CommonCache.instance.userJs = js
                js
            }
        }
    }

    fun onPageStarted(hostBrowse: WebViewHost, view: WebView?, url: String?, favicon: Bitmap?) {
        // Matching is a plain prefix test on the base URL of the current environment. Any page
        // under that base finishes the host with RESULT_OK, so the WebView closes before that page
        // is shown.
        url?.let {
            val paylaterBasUrl: String? = AppEnv.getBaseUrl()
            if (paylaterBasUrl != null && url.startsWith(paylaterBasUrl)) {
                hostBrowse.setResult(Activity.RESULT_OK)
                hostBrowse.finish()
            }
        }
    }

    fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
    }

    fun onPageFinished(view: WebView?, url: String?) {
    }

    /**
     * 跳转到外部系统
     */
    fun shouldOverrideUrlLoading(
        hostBrowse: WebViewHost,
        view: WebView?,
        viewModel: WebViewModel?,
        config: IWebViewConfig,
        url: String?
    ): Boolean {
        try {
            val uri = Uri.parse(url)
            if (WebDeepLinkHandler(hostBrowse).handleDeepLink(uri)) {
                //deep link 拦截成功
                return true
            }
            if (url != null) {
                if (url.startsWith("intent://")) {
                    //处理 intent 协议
                    try {
                        val i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        // Adding BROWSABLE and clearing component and selector makes the parsed
                        // intent resolve only through browsable intent filters, never through an
                        // explicit target written into the URI.
                        i.addCategory(Intent.CATEGORY_BROWSABLE)
                        i.component = null
                        i.selector = null
                        hostBrowse.startActivityForResult(i, -1)
                        return true
                    } catch (e: URISyntaxException) {
                        Timber.e(e)
                    } catch (e: ActivityNotFoundException) {
                        // 没有可处理的应用时加载 browser_fallback_url
                        val packagename = runCatching {
                            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                .getStringExtra("browser_fallback_url")
                        }.getOrNull()
                        packagename?.takeIf {
                            it.isNotEmpty() && Uri.parse(it).scheme?.lowercase() in setOf("http", "https")
                        }?.run {
                            //报错直接跳转外部地址
                            view?.loadUrl(this)
                            return true
                        }
                    }
                }
                // This also matches "https", so only http(s) URLs pass on. Every other scheme is
                // handed to the system and always returns true, even when no app can open it.
                // ActivityNotFoundException is dropped silently; other errors are logged.
                if (!url.startsWith("http")) {
                    //处理自定义 Scheme
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        hostBrowse.startActivity(intent)
                    } catch (e: Exception) {
                        if (e !is ActivityNotFoundException) {
                            Timber.e(e)
                        }
                    }
                    return true
                }
                // An http(s) URL with a redirect target is opened through the view model, and the
                // original URL is not loaded.
                RedirectResolver.resolve(url)?.run {
                    viewModel?.openUrl(this)
                    return true
                }
                return config.shouldOverrideUrl(url)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return false
    }

    /**
     * 拦截URL请求
     */
    fun shouldInterceptRequest(
        hostBrowse: WebViewHost,
        view: WebView?,
        viewModel: WebViewModel?,
        request: WebResourceRequest?,
        pathHandler: WebViewAssetLoader?,
        routeKey: String?
    ): WebResourceResponse? {
        // For a POST whose URL has a redirect target, a placeholder HTML page is returned. A back
        // handler is set on the host that steps the WebView back and then opens the resolved URL.
        if (request?.method == "POST") {
            // POST 请求需要重定向时返回空页面，并回退后打开目标地址
            val url = request.url.toString()
            RedirectResolver.resolve(url)?.run {
                val response = WebResourceResponse(
                    "text/html",
                    "utf-8",
                    ByteArrayInputStream("<html> <html> ".toByteArray())
                )
                hostBrowse.setBackHandler {
                    view?.goBack()
                    viewModel?.openUrl(this)
                }
                return response
            }
        }
        return request?.url?.run {
            // Without a scheme or authority the request gets null, meaning normal network loading.
            // Otherwise the asset loader answers first. If it is absent or returns null, the
            // offline package's loader for routeKey (the page's URL) is tried, with an empty key
            // when routeKey is null.
            if (this.scheme == null) {
                return null
            }
            if (this.authority == null) {
                return null
            }
            pathHandler?.shouldInterceptRequest(this) ?: WebViewAssetLoaders.loaderForUrl(routeKey
                ?: "")?.shouldInterceptRequest(this)
        }
    }

    fun handleJsDialog(hostBrowse: WebViewHost, view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // View is missing or not attached to window
        if (view == null || !view.isAttachedToWindow) {
            result?.cancel()
            return true
        }
        if (!hostBrowse.isActive) {
            result?.cancel()
            return true
        }
        return false
    }

    fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
        return FileChooserHandler(filePathCallback, fileChooserParams).launchChooser()
    }

    fun trackWebViewLoad(view: WebView?, url: String?, loadSuccess: Boolean, deeplink: String?) {
        // A null view counts as size 0. The deep link is reported only when the history holds
        // exactly one entry, the first page opened in this WebView; later pages send an empty
        // string.
        val backForwardSize = view?.copyBackForwardList()?.size ?: 0
        AnalyticsTracker.track(
            ActionOuterClass.Action.WebViewLoad,
            location = PageInfo(Page.PageName.WebViewPage, null),
            params = mapOf(
                "url" to url,
                "deepLinkUrl" to if (backForwardSize == 1) deeplink else "",
            )
        )
        // A second debug event records the same URL with the history depth as a string.
        AnalyticsTracker.track(
            ActionOuterClass.Action.ATOME_APP_DEBUG,
            location = PageInfo(Page.PageName.WebViewPage, null),
            params = mapOf(
                "type" to "webViewHistory",
                "url" to url,
                "history" to backForwardSize.toString()
            )
        )
    }
}
