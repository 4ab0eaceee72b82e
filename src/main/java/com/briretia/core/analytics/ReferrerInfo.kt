package com.briretia.core.analytics

/**
 * Install referrer details reported by the attribution SDK; updateReferrerInfo copies them
 * into the ReferrerDeviceInfo sent with each event package.
 */
data class ReferrerInfo(
    val advertisingId: String? = null,
    val deviceId: String? = null,
    val extra: String? = null,
    val targetId: String? = null,
    val type: String? = null,
)
