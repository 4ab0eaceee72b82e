/*
 * Serializable retry details under short keys, pairing a retry count with a reason kept as
 * arbitrary JSON.
 */
package moengage.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class UniversalLinkClickDebugMetaData(
    @SerialName("r_c")
    val retryCount: Int,
    @SerialName("r_r")
    val retryReason: JsonElement
)
