/*
 * Builds the tracking request for one universal-link click. Track metadata comes from the SDK
 * config, the app meta and the given user and device ids, and is paired with the click's campaign
 * info and timestamp. Debug metadata is attached as a JSON object when present. The click's
 * request id goes into both the MOE-REQUEST-ID header and the payload metadata.
 */
package app.click.meta

import kotlinx.serialization.json.JsonObject
import model.AppMeta
import model.SdkInstance
import network.BaseRequest
import moengage.ulink.UniversalClickTrackPayload
import moengage.ulink.UniversalLinkClickDebugMetaData
import moengage.ulink.UniversalLinkClickMeta
import moengage.ulink.UniversalLinkClickTrackData
import moengage.ulink.UniversalLinkClickTrackMetaData
import moengage.ulink.UniversalLinkTrackRequest
import utils.CoreUtils
import utils.SerializationUtils

class DeviceAddRequestBuilder(
    private val sdkInstance: SdkInstance,
) {
    fun buildRequest(
        baseRequest: BaseRequest,
        clickMeta: UniversalLinkClickMeta,
        appMeta: AppMeta,
        userId: String,
        deviceUniqueId: String,
    ): UniversalLinkTrackRequest {
        val headers = mapOf("MOE-REQUEST-ID" to clickMeta.metaData.requestId)
        // A blank push token is sent as null rather than as an empty string, and appMeta carries
        // only the numeric version code, as text.
        val metaData = UniversalLinkClickTrackMetaData(
            accountId = sdkInstance.config.accountId,
            requestId = clickMeta.metaData.requestId,
            fcmToken = sdkInstance.config.pushConfig.token.ifBlank { null },
            deviceType = CoreUtils.deviceType().toString(),
            appMeta = appMeta.versionCode.toString(),
            appOSName = "ANDROID",
            customerId = userId,
            deviceUniqueId = deviceUniqueId,
        )
        val clickTrackPayload = UniversalLinkClickTrackData(
            campaignInfo = clickMeta.campaignInfo,
            clickTimestamp = clickMeta.clickTimestamp,
        )
        // A null debugMeta leaves the payload's debug part null; otherwise the encoded element is
        // cast to JsonObject, and that cast throws if the encoding is anything else.
        val debugJsonObject = clickMeta.debugMeta?.let {
            SerializationUtils.defaultJson().encodeToJsonElement(
                serializer = UniversalLinkClickDebugMetaData.serializer(),
                value = it,
            ) as JsonObject
        }
        val payload = UniversalClickTrackPayload(
            metaData,
            clickTrackPayload,
            debugJsonObject,
        )
        return UniversalLinkTrackRequest(baseRequest, headers, payload)
    }
}
