package com.briretia.commonbiz.network

/**
 * One package type's entry in the legacy update answer: the latest version, its full zip and that
 * zip's MD5, the patches from older versions to it, and whether a patch may be used.
 */
data class OfflineResourceDetails(
    var useIncrementalUpdate: Boolean = false,
    val latestVersion: String = "",
    val latestVersionUrl: String = "",
    val latestVersionHash: String = "",
    val diffList: List<OfflineDiffVersion>? = null,
    val cdnPrePath: String? = null
)
