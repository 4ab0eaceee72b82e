package com.briretia.commonbiz.network

data class OfflineResourceDetails(
    val useIncrementalUpdate: Boolean? = null,
    val latestVersion: String? = null,
    val latestVersionUrl: String? = null,
    val latestVersionHash: String? = null,
    val diffList: List<OfflineDiffVersion>? = null,
    val cdnPrePath: String? = null
)
