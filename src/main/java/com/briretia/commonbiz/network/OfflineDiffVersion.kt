package com.briretia.commonbiz.network

/**
 * A patch from one version to the latest: diffVersion names the pair, value is the patch URL.
 */
data class OfflineDiffVersion(
    val diffVersion: String? = null,
    val value: String = "",
    val hash: String? = null
)
