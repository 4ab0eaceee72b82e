/*
 * A WebChromeClient that passes file chooser requests from the WebView to an injected
 * FileChooserHandler and drops JavaScript alerts once the hosting Activity is going away. The
 * handler's Boolean goes straight back to the WebView, and under WebChromeClient's contract true
 * means the handler now owns uploadFiles and must invoke it later.
 */
package com.briretia.paylater.widget.webview.ui

import android.app.Activity
import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import chromeclient.BaseWebChromeClient

open class FileChooserWebChromeClient(private val activity: Activity?, private var fileChooserHandler: FileChooserHandler) : BaseWebChromeClient() {
    /**
     * If the Activity is finishing or destroyed, the alert is cancelled and true is returned
     * so that no dialog is shown.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // A null activity never counts as finishing, so its alerts go to the base client.
        return if (activity?.isFinishing == true || activity?.isDestroyed == true) {
            result?.cancel()
            true
        } else {
            super.onJsAlert(view, url, message, result)
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        uploadFiles: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        return fileChooserHandler.handleFileChooser(webView, uploadFiles, fileChooserParams)
    }

    interface FileChooserHandler {
        fun handleFileChooser(
            webView: WebView?,
            uploadFiles: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean
    }
}
