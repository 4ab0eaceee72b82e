/*
 * Describes the app, SDK, OS and device identifiers that accompany click tracking, serialized to
 * snake_case JSON keys.
 */
package moengage.ulink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only projectCode is optional and defaults to null, so decoding JSON that lacks any other key
 * throws a missing-field error.
 */
@Serializable
@SerialName("com.moengage.campaigns.core.internal.model.ulink.UniversalLinkClickTrackMetaData")
internal data class UniversalLinkClickTrackMetaData(
    @SerialName("app_id")
    val appId: String,
    @SerialName("request_id")
    val requestId: String,
    @SerialName("project_code")
    val projectCode: String? = null,
    @SerialName("sdk_ver")
    val sdkVersion: String,
    @SerialName("app_ver")
    val appVersion: String,
    @SerialName("os")
    val os: String,
    @SerialName("unique_id")
    val uniqueId: String,
    @SerialName("device_unique_id")
    val deviceUniqueId: String
) {
    /**
     * The empty companion object lets companion extensions target this type.
     */
    companion object
}
