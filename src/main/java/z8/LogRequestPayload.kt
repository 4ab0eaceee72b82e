/*
 * Serializable batch of log entries, sent alongside query parameters kept as a raw JSON object.
 */
package z8

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class LogRequestPayload(
    val logs: List<LogRequestField>,
    @SerialName("query_params") val queryParams: JsonObject
) {
    companion object
}
