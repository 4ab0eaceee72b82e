package com.briretia.commonbiz.network

/** Where the current theme pack is downloaded from, and the hash the download must have. */
data class ThemeConfig(
    val resourceUrl: String? = null,
    val resourceHash: String? = null,
)
