package com.briretia.commonbiz.network

import java.io.Serializable

/**
 * The merchant page bottom-bar guidance: its text, the link it opens and the button type.
 */
data class GuidanceInfo(
    val displayText: String? = null,
    val deeplink: String? = null,
    val extra: GuidanceInfoExtra? = null
) : Serializable
