package com.briretia.commonbiz.network

/**
 * Offline web package manifest: one entry per package type (h5, config, contract, common).
 */
data class WebResource(
    val h5: OfflineResourceDetails? = null,
    val config: OfflineResourceDetails? = null,
    val contract: OfflineResourceDetails? = null,
    val common: OfflineResourceDetails? = null
)
