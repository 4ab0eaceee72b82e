/*
 * The page's data the web clients take from their screen rather than from the web view's
 * callback: the asset loader that serves the page's files, the page's URL, and the URL it was
 * opened with.
 */
package com.briretia.paylater.widget.webview2.config

import androidx.webkit.WebViewAssetLoader

interface WebDataProvider {
    fun provideWebkitData(): WebViewAssetLoader?

    fun provideUrl(): String?

    fun provideSourceUrl(): String?
}
