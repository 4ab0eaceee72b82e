/*
 * Success variant of RestResponse, serialized under the "success" tag, holding the response body
 * as a string along with the response headers.
 */
package app.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("success")
class NetworkSuccess internal constructor(
    val data: String,
    override val responseHeaders: Map<String?, List<String>>
) : RestResponse() {

    /**
     * Headers become an empty map when none are given.
     */
    internal constructor(data: String) : this(data, emptyMap())
}
