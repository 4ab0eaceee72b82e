/*
 * Holds the button type for GuidanceInfo's extra, as a nullable string, and can be serialized.
 */
package com.briretia.commonbiz.network

import java.io.Serializable

data class GuidanceInfoExtra(
    val type: String? = null
) : Serializable
