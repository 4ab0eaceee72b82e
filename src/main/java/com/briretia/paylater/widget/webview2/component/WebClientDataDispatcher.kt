/*
 * Bridges WebView client and chrome callbacks to two consumers: each callback is forwarded to
 * callbackImpl, and most also publish a model onto a matching flow. Publishing runs in coroutines
 * on the lifecycle's coroutineScope, so it stops once that lifecycle is destroyed, while
 * forwarding stays on the calling thread. Within one launch, emissions happen in the order
 * written, so collectors of different flows see them in that order. Methods that return a value
 * hand back callbackImpl's answer unchanged.
 */
package com.briretia.paylater.widget.webview2.component

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import androidx.webkit.WebViewAssetLoader
import com.briretia.paylater.widget.webview2.config.IWebViewConfig
import com.briretia.paylater.widget.webview2.config.WebClientBase
import com.briretia.paylater.widget.webview2.config.WebDataProvider
import com.briretia.paylater.widget.webview2.config.WebDataQueryEnum
import com.briretia.paylater.widget.webview2.model.BackClickModel
import com.briretia.paylater.widget.webview2.model.PageErrorModel
import com.briretia.paylater.widget.webview2.model.PageLoadStatus
import com.briretia.paylater.widget.webview2.model.PageLoadStatusModel
import com.briretia.paylater.widget.webview2.model.ProgressModel
import com.briretia.paylater.widget.webview2.model.TitleModel
import com.briretia.paylater.widget.webview2.model.UpdateVisitedHistory
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class WebClientDataDispatcher(
    private val lifecycle: Lifecycle,
    config: IWebViewConfig,
    private val callbackImpl: WebClientCallback,
    private val provider: WebDataProvider
) :
    WebClientBase(config), WebClientCallback {

    // Emits the data to the flow again; failures are ignored.
    fun playBack(flow: MutableSharedFlow<Any>, data: Any) {
        // The inner launch runs the emit as a child of the lifecycle-scoped job; runCatching keeps
        // an emit failure from reaching that scope.
        lifecycle.coroutineScope.launch {
            launch {
                runCatching { flow.emit(data) }
            }
        }
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
        webkitData: WebViewAssetLoader?,
        url: String?
    ): WebResourceResponse? {
        // The webkitData and url arguments are dropped: callbackImpl always receives the
        // provider's values instead.
        return callbackImpl.shouldInterceptRequest(view, request, provider.provideWebkitData(), provider.provideUrl())
    }

    /**
     * The title goes to both titleFlow and callbackImpl.
     */
    override fun onReceivedTitle(view: WebView?, title: String?) {
        lifecycle.coroutineScope.launch {
            dispatchData(titleFlow, WebDataQueryEnum.onTitleChanged.content, TitleModel(title))
        }
        callbackImpl.onReceivedTitle(view, title)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Unlike most handlers here, callbackImpl is notified before the flows are fed.
        callbackImpl.onPageStarted(view, url, favicon)
        lifecycle.coroutineScope.launch {
            // The title comes from the view at load start rather than from a callback argument,
            // and a null view yields a null title.
            dispatchData(titleFlow, WebDataQueryEnum.onTitleChanged.content, TitleModel(view?.title))
            // This goes straight to backClickFlow without dispatchData; a null view reports false
            // for both back and forward.
            backClickFlow.emit(BackClickModel(view?.canGoBack() ?: false, view?.canGoForward() ?: false))
            dispatchData(
                pageStatusFlow,
                WebDataQueryEnum.onPageStatusChanged.content,
                PageLoadStatusModel(PageLoadStatus.Start(url))
            )
        }
    }

    override fun doUpdateVisitedHistory(
        view: WebView?,
        url: String?,
        isReload: Boolean,
        sourceUrl: String?
    ) {
        // The incoming sourceUrl is replaced by the provider's value. It is read once, so the flow
        // model and callbackImpl get the same value.
        val sourceURLFromProvider = provider.provideSourceUrl()
        lifecycle.coroutineScope.launch {
            backClickFlow.emit(BackClickModel(view?.canGoBack() ?: false, view?.canGoForward() ?: false))
            dispatchData(
                visitedHistoryFlow,
                WebDataQueryEnum.doUpdateVisitedHistory.content,
                UpdateVisitedHistory(url, isReload, sourceURLFromProvider)
            )
        }
        callbackImpl.doUpdateVisitedHistory(view, url, isReload, sourceURLFromProvider)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String?,
    ): Boolean {
        // Whether to override loading is decided only by callbackImpl; nothing is published.
        return callbackImpl.shouldOverrideUrlLoading(view, url)
    }

    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // The alert and its JsResult are left entirely to callbackImpl.
        return callbackImpl.onJsAlert(view, url, message, result)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        lifecycle.coroutineScope.launch {
            // The title is read again when the page finishes, so titleFlow gets the final title
            // even without an onReceivedTitle call.
            dispatchData(titleFlow, WebDataQueryEnum.onTitleChanged.content, TitleModel(view?.title))
            dispatchData(
                pageStatusFlow,
                WebDataQueryEnum.onPageStatusChanged.content,
                PageLoadStatusModel(PageLoadStatus.Finished(url))
            )
        }
        callbackImpl.onPageFinished(view, url)
    }

    override fun onProgressChanged(view: WebView?, progress: Int) {
        lifecycle.coroutineScope.launch {
            // The progress value is passed on as received, with no range check here.
            dispatchData(progressFlow, WebDataQueryEnum.onProgressChanged.content, ProgressModel(progress))
        }
        callbackImpl.onProgressChanged(view, progress)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Only the error code and description reach errorFlow; the request itself goes only to
        // callbackImpl.
        lifecycle.coroutineScope.launch {
            dispatchData(
                errorFlow,
                WebDataQueryEnum.onReceivedError.content,
                PageErrorModel(error.errorCode, error.description)
            )
        }
        callbackImpl.onReceivedError(view, request, error)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean {
        // File choosing is left entirely to callbackImpl, including whether filePathCallback is
        // ever invoked.
        return callbackImpl.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }
}
