/*
 * Message body of one log entry, where data and trace default to null; each Pair is encoded as a
 * first/second object.
 */
package z8

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class LogRequestLakeField(
    @SerialName("msg") val message: String,
    @SerialName("object_data") val logData: List<Pair<String, JsonElement>>? = null,
    @SerialName("trace") val trace: String? = null
)
