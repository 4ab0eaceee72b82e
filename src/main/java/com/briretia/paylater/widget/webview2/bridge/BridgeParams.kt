/*
 * The params schemas of AtomeJSBridge's methods and parseBridgeParams, which decodes a page's
 * call arguments against them. A field without a default is required: a call that lacks it is
 * refused, reported through AtomeJSBridge.reportValidationError and handed to the method's
 * handleError, which decides what the page gets back.
 */
package com.briretia.paylater.widget.webview2.bridge

import com.briretia.paylater.widget.webview.common.ParamsValidator.ValidationError
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Every parseBridgeParams call shares this Json. Keys that a schema lacks are ignored, so
 * {"key":"a","extra":1} still decodes as GetStoreValueParams. With explicitNulls off, an absent
 * nullable field reads as null.
 */
private val bridgeJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

/**
 * Decodes [params] (what DSBridge passes: an org.json value, a string or null; null and
 * JSONObject.NULL count as `{}`) with [schema]. Returns null when they do not match, after the
 * bridge has reported the error and [handleError] has run.
 */
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
fun <T> parseBridgeParams(
    bridge: AtomeJSBridge,
    params: Any?,
    fromMethod: String,
    schema: KSerializer<T>,
    handleError: ((ValidationError) -> Unit)? = null,
): T? {
    // The try block either returns the decoded value straight out of the function or ends in a
    // catch arm. So error only ever holds the ValidationError of a failed call.
    val error = try {
        // A missing argument becomes an empty object. Schemas whose fields all have defaults, such
        // as EmptyParams or CanHandleDeepLinkParams, then decode, while CheckPermissionParams
        // fails with MISSING_FIELD. Any other value goes through toString, so a JSONObject gives
        // its JSON text.
        val text = if (params == null || params == org.json.JSONObject.NULL) "{}" else params.toString()
        // Text that is not JSON, such as hello, fails to parse and is re-read quoted as "hello".
        // An object schema then refuses it in the decode step below.
        val element: JsonElement = try {
            bridgeJson.parseToJsonElement(text)
        } catch (e: SerializationException) {
            // A plain string argument is a JSON string value.
            bridgeJson.parseToJsonElement(org.json.JSONObject.quote(text))
        }
        return bridgeJson.decodeFromJsonElement(schema, element)
    } catch (e: MissingFieldException) {
        // MissingFieldException is a SerializationException, so this arm must stay before the next
        // one. A required field left out of the call, such as BackHookParams.enabled, lands here.
        ValidationError("MISSING_FIELD", e.message ?: "missing field")
    } catch (e: SerializationException) {
        // Other decode failures land here, such as a field of the wrong JSON type or an enum field
        // like NavigationBarStyleParams.style whose text names no constant.
        ValidationError("INVALID_VALUE", e.message ?: "invalid value")
    } catch (e: IllegalArgumentException) {
        // SerializationException itself extends IllegalArgumentException, so only
        // IllegalArgumentExceptions of other types reach this arm.
        ValidationError("INVALID_JSON", e.message ?: "invalid json")
    }
    // Reporting runs before handleError, so the bridge has logged the failure by the time the
    // method answers the page. The caller then receives null and must stop there.
    bridge.reportValidationError(fromMethod, error)
    handleError?.invoke(error)
    return null
}

/** For methods that take no params: any object passes. */
@Serializable
class EmptyParams

@Serializable
data class CanHandleDeepLinkParams(val url: String? = null)

@Serializable
data class CheckPermissionParams(val permission: String)

@Serializable
data class NavigationBarStyleParams(val style: NavigationBarStyleType)

/**
 * Only url is required. A type outside DownloadFileType refuses the whole call rather than reading
 * as null.
 */
@Serializable
data class DownloadFileParams(val url: String, val fileName: String? = null, val type: DownloadFileType? = null)

/**
 * data, when present, must be a JSON object; an array or a string there fails as INVALID_VALUE.
 */
@Serializable
data class EventBusParams(val cmd: String, val data: JsonObject? = null)

@Serializable
data class PaymentMethodConfigParams(
    val checkPaymentAssetSetup: String? = null,
    val offerId: String? = null,
    val campaignId: String? = null,
    val deeplink: String? = null,
)

@Serializable
data class GetStoreValueParams(val key: String)

@Serializable
data class RemoveStoreValueParams(val key: String)

@Serializable
data class SetStoreValueParams(val key: String, val value: String)

@Serializable
data class GotoPageParams(val pageName: String)

@Serializable
data class MakeCallParams(val phoneNumber: String)

@Serializable
data class KycFlowParams(
    val businessLine: String,
    val entryPoint: String? = null,
    val redirectUrl: String? = null,
    val isCloseContainerPage: Boolean? = null,
    val applyId: String? = null,
    val referenceId: String? = null,
    val contextData: JsonObject? = null,
)

@Serializable
data class OpenLinkParams(val url: String, val closeCurrentPage: Boolean? = null)

@Serializable
data class OpenRouterParams(val path: RouterPath, val params: JsonObject? = null)

@Serializable
data class PopUpKeyboardParams(val show: Boolean? = null)

@Serializable
data class RequestPermissionParams(
    val permission: String,
    val mutuallyExclusiveError: Boolean? = null,
    val disabledToastHint: String? = null,
    val enabledToastHint: String? = null,
    val autoNavigateToSettings: Boolean? = null,
    val trackCode: String? = null,
)

@Serializable
data class RequestPermissionListParams(val permissions: List<String>, val trackCode: String? = null)

@Serializable
data class SaveImageParams(val fileName: String, val imageData: String, val contentType: String)

@Serializable
data class SendEventTrackParams(
    val needParsePackage: Boolean? = null,
    val eventPackage: String? = null,
    val event: JsonObject? = null,
    val device: JsonObject? = null,
)

/**
 * The single Boolean has no default, so {} is refused rather than read as false. The same holds
 * for LightStatusBarParams and NavigationBarVisibleParams.
 */
@Serializable
data class BackHookParams(val enabled: Boolean)

@Serializable
data class LightStatusBarParams(val value: Boolean)

@Serializable
data class NavigationBarVisibleParams(val visible: Boolean)

@Serializable
data class TabbarNotificationStateParams(val tabName: String, val showNotification: Boolean)

@Serializable
data class ShareParams(
    val text: String? = null,
    val url: String? = null,
    val title: String? = null,
    val shareImage: Boolean? = null,
    val shareImageUuid: String? = null,
    val trackParams: JsonObject? = null,
)

@Serializable
data class LoadingParams(val show: Boolean)

/**
 * Every field is optional. HostBridgeCallback.showAlert later drops buttons without text and keeps
 * the last Highlight one and the last Normal one.
 */
@Serializable
data class AlertButtonParams(val text: String? = null, val type: JSAlertButtonType? = null, val display: JSAlertDisplayType? = null)

@Serializable
data class AlertParams(
    val title: String? = null,
    val content: String? = null,
    val buttons: List<AlertButtonParams>? = null,
)

@Serializable
data class ToastParams(val message: String, val type: ShowToastType = ShowToastType.Success)

@Serializable
data class SwitchTabIconParams(val tabName: String, val showRocket: Boolean)

@Serializable
data class AppsflyerEventParams(val eventName: String, val details: JsonObject? = null)

@Serializable
data class MoEngageEventParams(val eventName: String, val properties: JsonObject? = null)

/**
 * uuid names a file that transferFileToDisk chunks assembled earlier under the same uuid.
 */
@Serializable
data class TransferFileParams(val uuid: String, val mimeType: String? = null, val fileName: String? = null)

/**
 * status is a plain string here, so any text passes the schema. HostBridgeCallback maps it through
 * FileTransportStatus.fromValue and answers FAILED for a status it does not know.
 */
@Serializable
data class TransferFileToDiskParams(
    val uuid: String,
    val status: String,
    val chunkData: String? = null,
    val mimeType: String? = null,
    val fileName: String? = null,
    val hash: String? = null,
)

@Serializable
data class TriggerEventParams(val type: TriggerEventType)

@Serializable
data class UploadDeviceInfoParams(val scene: String, val operationId: String? = null)

/** What showAvailableCampaign asks the host for: the campaigns of [location] under [conditions]. */
data class CampaignRequest(val location: String?, val conditions: List<String>)
