/*
 * Holds one tracked click, the campaign info string and its click time, serialized by
 * kotlinx.serialization under short JSON keys.
 */
package moengage.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level serial name replaces the Kotlin class name in the serial descriptor.
 */
@Serializable
@SerialName("com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackData")
internal data class UniversalLinkClickTrackData(
    @SerialName("moeq")
    val campaignInfo: String,
    @SerialName("timestamp")
    val clickTimestamp: Long
) {
    companion object
}
