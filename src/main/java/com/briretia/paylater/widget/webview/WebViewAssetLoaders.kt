/*
 * Picks a WebViewAssetLoader for a page URL. Hosts known to the app config are served by the
 * config's own web page client. Other hosts are mapped to an offline mode, and that mode gets a
 * loader bound to the host and path of the Comm CDN prefix. Loaders are cached per mode key and
 * rebuilt when that prefix no longer matches the one they were built from.
 */
package com.briretia.paylater.widget.webview

import android.net.Uri
import androidx.webkit.WebViewAssetLoader
import com.briretia.core.bridge.AppConfigBridge
import com.briretia.core.bridge.BridgeManager
import com.briretia.offlinepackage.OffLineMode
import com.briretia.paylater.weboffline.ModeConfig
import com.briretia.paylater.weboffline.OfflineDataProvider
import com.briretia.paylater.weboffline.offlineModeNameOf
import com.briretia.paylater.weboffline.toOfflineMode
import java.net.URL

object WebViewAssetLoaders {

    /**
     * The two caches are written together, and only after a successful build, so every cached
     * loader has its base URL recorded under the same key.
     */
    private val loaderCache: MutableMap<String, WebViewAssetLoader> = mutableMapOf()
    private val baseUrlCache: MutableMap<String, String> = mutableMapOf()

    private fun buildLoader(
        offLineMode: OffLineMode,
        baseUrl: String,
    ): WebViewAssetLoader? {
        // URL throws on a malformed base URL. The error is printed, null is returned, and both
        // caches keep their previous entries.
        val result = runCatching {
            val currentBaseUrl = URL(baseUrl)
            val domain = currentBaseUrl.host
            // The path becomes the handler prefix and must end with "/": "/pkg" becomes "/pkg/",
            // an empty path becomes "/", and "/pkg/" stays as it is.
            val localUrl = currentBaseUrl.path.orEmpty().let {
                if (it.isBlank() || !it.endsWith("/")) "$it/" else it
            }
            WebViewAssetLoader.Builder().setDomain(domain)
                .addPathHandler(
                    localUrl,
                    OfflinePathHandler(
                        mode = offLineMode,
                    )
                )
                .build()
        }.onFailure { it.printStackTrace() }

        if (result.isSuccess) {
            result.getOrNull()?.let {
                val key = offLineMode.key
                baseUrlCache[key] = baseUrl
                loaderCache[key] = it
            }
        }
        return result.getOrNull()
    }

    private fun resolveLoader(offLineMode: OffLineMode): WebViewAssetLoader? {
        val key = offLineMode.key
        val cachedLoader = loaderCache[key]
        // The base URL always comes from the Comm entry, whatever mode is asked for, while the
        // loader is cached under the requested mode's own key.
        val baseUrl = OfflineDataProvider.cdnPrePathMap[ModeConfig.Comm.key].orEmpty()

        if (baseUrl.isEmpty()) return null

        // rebuild when nothing is cached or the base URL has changed
        if (cachedLoader == null || baseUrl != baseUrlCache[key]) {
            buildLoader(offLineMode, baseUrl)
        }

        // Reading from the cache rather than buildLoader's result means a failed rebuild still
        // returns the loader built for the earlier base URL.
        return loaderCache[key]
    }

    /**
     * The app config's own offline-package hosts ([AppConfigBridge.resolveHostPath]) are served by
     * the config's loader for that host; a package's CDN host by the offline engine's loader.
     */
    fun loaderForUrl(baseUrl: String): WebViewAssetLoader? = runCatching {
        // runCatching turns any exception from parsing, the bridge or loader building into null.
        val host = Uri.parse(baseUrl).host.orEmpty()
        val appConfig = BridgeManager.getInstance().getAppConfig()
        if (appConfig.resolveHostPath(host) != null) return appConfig.getWebPageClient(host)
        // Hosts that map to no offline mode return null from loaderForUrl here.
        val offLineMode = toOfflineMode(offlineModeNameOf(host))
        resolveLoader(offLineMode ?: return null)
    }.getOrNull()
}
