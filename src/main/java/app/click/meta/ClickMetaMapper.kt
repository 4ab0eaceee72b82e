/*
 * Converts universal-link click metadata between its domain form and the storage entity, where the
 * debug and main metadata are kept as JSON strings. fromEntity decodes them and toEntity encodes
 * them, both with the default Json from SerializationUtils.
 */
package app.click.meta

import storage.ClickMetaEntity
import moengage.ulink.UniversalLinkClickDebugMetaData
import moengage.ulink.UniversalLinkClickMeta
import moengage.ulink.UniversalLinkClickMetaData
import utils.SerializationUtils

class ClickMetaMapper {
    /**
     * metaData is decoded on every call, so the stored string must hold valid JSON for that type
     * or decodeFromString throws.
     */
    fun fromEntity(clickMetaEntity: ClickMetaEntity): UniversalLinkClickMeta = UniversalLinkClickMeta(
        id = clickMetaEntity.id,
        campaignInfo = clickMetaEntity.campaignInfo,
        clickTimestamp = clickMetaEntity.clickTimestamp,
        debugMeta = if (clickMetaEntity.debugMeta.isNotBlank()) {
            // Decoding runs only for non-blank text; toEntity stores an empty string when
            // debugMeta is null, so a round trip gives null back.
            SerializationUtils.defaultJson().decodeFromString(
                deserializer = UniversalLinkClickDebugMetaData.serializer(),
                string = clickMetaEntity.debugMeta,
            )
        } else {
            null
        },
        metaData = SerializationUtils.defaultJson().decodeFromString(
            UniversalLinkClickMetaData.serializer(),
            clickMetaEntity.metaData,
        ),
    )

    fun toEntity(clickMeta: UniversalLinkClickMeta): ClickMetaEntity = ClickMetaEntity(
        id = clickMeta.id,
        campaignInfo = clickMeta.campaignInfo,
        clickTimestamp = clickMeta.clickTimestamp,
        debugMeta = clickMeta.debugMeta?.let {
            SerializationUtils.defaultJson().encodeToString(
                UniversalLinkClickDebugMetaData.serializer(),
                it,
            )
        } ?: "",
        metaData = SerializationUtils.defaultJson().encodeToString(UniversalLinkClickMetaData.serializer(), clickMeta.metaData),
    )
}
