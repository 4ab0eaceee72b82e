package com.briretia.offlinepackage.request

/**
 * One offline package's entry from the offline/diversion answer: the CDN prefix its files are
 * served from, the URL of its latest zip and the versions on offer.
 */
data class OfflineData(
    val cdnPrePath: String? = null,
    val latestVersionUrl: String? = null,
    val versionList: List<String>? = null
)
