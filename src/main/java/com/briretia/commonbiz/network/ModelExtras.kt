package com.briretia.commonbiz.network

/**
 * Recommendation model version and extras reported with exposure events.
 */
data class ModelExtras(
    val version: String? = null,
    val extra: String? = null
)
