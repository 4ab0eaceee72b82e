package com.briretia.offlinepackage.request

/**
 * The remote answer for one mode in the form the engine works with: the latest [version] (the
 * zip's file name without ".zip", e.g. ".../web/1.3.0.zip" gives "1.3.0"), where to get it and
 * where its files are online.
 */
data class RemoteMapper(
    val key: String,
    val version: String,
    val downloadUrl: String,
    val cdnPrePath: String?,
    val versions: List<String>,
) {
    /** The online copy of [version]'s files, e.g. "<cdnPrePath>/1.3.0"; null without a CDN path. */
    val backupUrl: String?
        get() = cdnPrePath?.takeIf { it.isNotBlank() }?.let { "${it.trimEnd('/')}/$version" }

    companion object {
        /** Null when the entry names no zip to download. */
        fun from(key: String, data: OfflineData): RemoteMapper? {
            val url = data.latestVersionUrl?.takeIf { it.isNotBlank() } ?: return null
            val fileName = url.substringAfterLast('/').substringBefore('?')
            val version = fileName.removeSuffix(".zip").ifBlank { data.versionList?.lastOrNull() }
                ?: return null
            return RemoteMapper(key, version, url, data.cdnPrePath, data.versionList.orEmpty())
        }
    }
}
