/*
 * Models a page load as either Start or Finished, each carrying an optional URL that defaults to
 * null.
 */
package com.briretia.paylater.widget.webview2.model

import java.io.Serializable

/**
 * Being sealed, a when over Start and Finished covers every case.
 */
internal sealed class PageLoadStatus(open val url: String?) : Serializable {
    data class Start(override val url: String? = null) : PageLoadStatus(url)
    data class Finished(override val url: String? = null) : PageLoadStatus(url)
}
