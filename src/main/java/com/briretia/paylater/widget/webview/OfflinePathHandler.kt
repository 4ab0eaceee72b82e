/*
 * Serves WebView requests from downloaded offline package files. WebViewAssetLoader hands each
 * path under this handler's prefix to handle. handle asks OfflineDataProvider for a file in the
 * handler's mode and streams it back with a MIME type picked from the path's ending. When no file
 * exists, or building the response throws, an event goes to OfflineTracker and handle returns null
 * instead of a response.
 */
package com.briretia.paylater.widget.webview

import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import com.briretia.offlinepackage.OffLineMode
import com.briretia.paylater.weboffline.OfflineDataProvider
import com.briretia.paylater.weboffline.OfflineTracker
import timber.log.Timber

internal class OfflinePathHandler(
    private val mode: OffLineMode
) : WebViewAssetLoader.PathHandler {

    /**
     * Matching is by plain suffix with no dot and ignores case. "app.JS" gives
     * application/javascript, "a.woff2" misses "woff" and gets application/font-woff2, and unknown
     * endings give "".
     */
    private fun mimeTypeOf(url: String?) = when {
        url == null -> ""
        url.endsWith("js", true) -> "application/javascript"
        url.endsWith("woff", true) -> "application/font-woff"
        url.endsWith("woff2", true) -> "application/font-woff2"
        url.endsWith("ttf", true) -> "application/x-font-ttf"
        url.endsWith("eot", true) -> "application/vnd.ms-fontobject"
        url.endsWith("svg", true) -> "image/svg+xml"
        url.endsWith("css", true) -> "text/css"
        url.endsWith("ico", true) -> "image/x-icon"
        else -> ""
    }

    override fun handle(path: String): WebResourceResponse? {
        val resource = OfflineDataProvider.findResource(mode, path)
        Timber.d("Comm Resource match:\npath = $path \nisExists = ${resource?.file?.exists()}")
        val file = resource?.file
        if (file != null && file.exists()) {
            val mimeType = mimeTypeOf(path)
            val response = runCatching {
                val headerMap = mutableMapOf<String, String>().apply {
                    // Wildcard CORS headers let pages from any origin read these responses.
                    put("access-control-allow-origin", "*")
                    put("access-control-allow-methods", "*")
                }
                // Only the two woff font types get a 600-second cache lifetime. Every other type
                // carries no cache-control header.
                if (mimeType == "application/font-woff" || mimeType == "application/font-woff2") {
                    headerMap["cache-control"] = "max-age=600"
                }
                // The stream is opened here, inside runCatching. If the file cannot be opened
                // after the exists check, the failure is reported below instead of being thrown.
                WebResourceResponse(mimeType, "UTF-8", 200, "OK", headerMap, file.inputStream())
            }.onFailure {
                OfflineTracker.reportEvent(
                    "Common",
                    mapOf(
                        "scene" to "common",
                        "action" to "match-path",
                        "code" to "error",
                        "filename" to "/$path",
                        "isExists" to "${file.exists()}",
                        "message" to "${it.message}"
                    )
                )
            }
            return response.getOrNull()
        } else {
            // "isExists" reads "null" when no resource matched and "false" when the matched file
            // is gone.
            OfflineTracker.reportEvent(
                "Common",
                mapOf(
                    "scene" to "common",
                    "action" to "match-path",
                    "code" to "error",
                    "filename" to "/$path",
                    "isExists" to "${file?.exists()}"
                )
            )
            return null
        }
    }
}
