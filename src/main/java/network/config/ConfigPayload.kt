/*
 * Serializable body for the config request. It holds the query parameters as raw JSON under
 * query_params, plus optional metadata.
 */
package network.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@SerialName("com.moengage.core.internal.model.network.config.ConfigPayload")
internal data class ConfigPayload(
    @SerialName("query_params")
    val queryParams: JsonObject,
    val meta: ConfigMeta? = null
)
