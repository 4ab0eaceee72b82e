package com.briretia.commonbiz.network

/**
 * An announcement shown on a page: its [title] and [content], and its button [cta] (the text,
 * and what a tap does: DISMISS it, or open the URL in [Cta.url]).
 */
data class Broadcast(
    val id: String? = null,
    val title: String? = null,
    val content: String? = null,
    val cta: Cta = Cta()
) {
    data class Cta(val content: String? = null, val type: String? = null, val url: String? = null)
}
