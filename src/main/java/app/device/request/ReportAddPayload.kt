/*
 * Defines the serializable body of a report-add request: a view count, per-view entries, metadata,
 * optional identifiers and query parameters as raw JSON.
 */
package app.device.request

import com.moengage.core.internal.model.data.a_2
import com.moengage.core.internal.model.data.i_2
import com.moengage.core.internal.model.data.j_2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * identifiers defaults to null, so input lacking that field still decodes.
 */
@Serializable
@SerialName("com.moengage.core.internal.model.network.data.ReportAddPayload")
internal data class ReportAddPayload(
    val viewsCount: Int,
    val viewsInfo: List<j_2>,
    val meta: i_2,
    val identifiers: a_2? = null,
    @SerialName("query_params")
    val queryParams: JsonObject
)
