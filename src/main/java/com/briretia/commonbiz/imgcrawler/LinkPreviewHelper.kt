package com.briretia.commonbiz.imgcrawler

import java.net.HttpURLConnection
import java.net.URL

/** A page's Open Graph preview: its og:title and og:image, null when the page names none. */
data class OpenGraphData(
    val title: String? = null,
    val image: String? = null,
)

/**
 * Reads a web page's Open Graph tags for a link preview. The page is fetched once; a page that
 * cannot be read gives an empty preview.
 */
class LinkPreviewHelper {
    fun getOpenGraph(url: String): OpenGraphData {
        val html = runCatching {
            (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 3000
                readTimeout = 3000
                try {
                    if (responseCode in 200..299) inputStream.bufferedReader().readText() else ""
                } finally {
                    disconnect()
                }
            }
        }.getOrDefault("")
        return OpenGraphData(title = meta(html, "og:title"), image = meta(html, "og:image"))
    }

    private fun meta(html: String, property: String): String? {
        val tag = Regex("<meta[^>]+property=[\"']${Regex.escape(property)}[\"'][^>]*>", RegexOption.IGNORE_CASE)
            .find(html)?.value ?: return null
        return Regex("content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE).find(tag)?.groupValues?.get(1)
    }
}
