package webassets

import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.net.URLConnection

/**
 * One folder served under a URL path: requests under [urlPath] get the file of the same relative
 * path in [directory]; a path with no file there gets [indexFile] (the page's single entry, so
 * the page's own routes load it). [httpAllowed] also serves the host over plain http.
 */
data class AssetPathMapping(
    val directory: String,
    val urlPath: String,
    val indexFile: String,
    val httpAllowed: Boolean,
)

/** Builds a [WebViewAssetLoader] that serves the folders of [mappings] for pages on [domain]. */
class WebAssetLoaderBuilder(private val domain: String, private val mappings: List<AssetPathMapping>) {

    fun build(): WebViewAssetLoader {
        val builder = WebViewAssetLoader.Builder().setDomain(domain)
            .setHttpAllowed(mappings.any { it.httpAllowed })
        mappings.forEach { mapping -> builder.addPathHandler(mapping.urlPath, FolderPathHandler(mapping)) }
        return builder.build()
    }

    private class FolderPathHandler(private val mapping: AssetPathMapping) : WebViewAssetLoader.PathHandler {
        override fun handle(path: String): WebResourceResponse? {
            val root = File(mapping.directory).canonicalFile
            val requested = File(root, path).canonicalFile
            // A path that climbs out of the folder ("../") is not served.
            val inside = requested.path.startsWith(root.path + File.separator)
            val file = if (inside && requested.isFile) requested else File(mapping.indexFile).takeIf { it.isFile }
            file ?: return null
            val mime = URLConnection.guessContentTypeFromName(file.name) ?: "text/html"
            return WebResourceResponse(mime, null, file.inputStream())
        }
    }
}
