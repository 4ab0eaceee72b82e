/*
 * What a web page's clients publish for the screen to follow: its title, whether it can go back
 * or forward, its load start and finish, the pages it visits, its progress and its load errors,
 * each on its own flow (no replay: a collector sees what comes after it starts).
 */
package com.briretia.paylater.widget.webview2.config

import kotlinx.coroutines.flow.MutableSharedFlow
import timber.log.Timber

open class WebClientBase(protected val config: IWebViewConfig) {
    val titleFlow = MutableSharedFlow<Any>()
    val backClickFlow = MutableSharedFlow<Any>()
    val pageStatusFlow = MutableSharedFlow<Any>()
    val visitedHistoryFlow = MutableSharedFlow<Any>()
    val progressFlow = MutableSharedFlow<Any>()
    val errorFlow = MutableSharedFlow<Any>()

    /** Publishes [data] on [flow]; [key] names the kind of data (a WebDataQueryEnum content). */
    suspend fun dispatchData(flow: MutableSharedFlow<Any>, key: String, data: Any) {
        Timber.d("web data $key: $data")
        flow.emit(data)
    }
}
