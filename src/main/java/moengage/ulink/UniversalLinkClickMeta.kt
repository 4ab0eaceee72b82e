/*
 * Plain holder for one recorded click; id defaults to -1 and debug details may be null.
 */
package moengage.ulink

data class UniversalLinkClickMeta(
    val id: Int = -1,
    val campaignInfo: String,
    val clickTimestamp: Long,
    val debugMeta: UniversalLinkClickDebugMetaData?,
    val metaData: UniversalLinkClickMetaData
)
