package com.briretia.commonbiz.network

/** The hot search words offered before the user types, with the model that picked them. */
data class HotSearch(
    val hotWords: List<String>? = null,
    val modelExtras: ModelExtras? = null
)
