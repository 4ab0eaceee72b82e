package com.briretia.paylater.weboffline

import android.net.Uri
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.offlinepackage.OffLineMode

/**
 * Only "h5" and "contract" are recognised; anything else, and null, yields null.
 */
fun toOfflineMode(type: String?): OffLineMode? =
    when (type) {
        "h5" -> ModeConfig.Web
        "contract" -> ModeConfig.Contract
        else -> null
    }

/**
 * "h5" becomes the key "web".
 */
fun toModeKey(row: String?) =
    when (row) {
        "h5" -> "web"
        "contract" -> "contract"
        else -> null
    }

/**
 * The web-config name ("h5", "contract") of the package whose pages are served from [host]: the
 * host of that package's online copy in use (offline engine), else of its online folder named by
 * the last legacy update answer. Any other host, or no package known, yields null.
 */
fun offlineModeNameOf(host: String): String? {
    fun hostOf(url: String?) = url?.let { Uri.parse(it).host }
    val cdn = OfflineDataProvider.cdnPrePathMap
    return when (host) {
        hostOf(CommonCache.instance.webOfflineUrl ?: cdn[ModeConfig.Web.key]) -> "h5"
        hostOf(CommonCache.instance.contractOfflineUrl ?: cdn[ModeConfig.Contract.key]) -> "contract"
        else -> null
    }
}
