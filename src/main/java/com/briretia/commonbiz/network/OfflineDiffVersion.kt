package com.briretia.commonbiz.network

/**
 * A patch from one version to the latest: diffVersion names the pair ("1.0.0-1.1.0"), value is
 * the patch URL and hash its MD5.
 */
data class OfflineDiffVersion(
    val diffVersion: String? = null,
    val value: String = "",
    val hash: String = ""
)
