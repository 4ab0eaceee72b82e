/*
 * Serializable wrapper carrying only the request id of a click.
 */
package moengage.ulink

import kotlinx.serialization.Serializable

@Serializable
data class UniversalLinkClickMetaData(
    val requestId: String
)
