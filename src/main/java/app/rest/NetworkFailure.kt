/*
 * Failure variant of RestResponse, serialized under the "failure" tag, holding an error code,
 * message, response headers and optional authentication data.
 */
package app.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("failure")
class NetworkFailure internal constructor(
    val errorCode: Int,
    val errorMessage: String,
    override val responseHeaders: Map<String?, List<String>>,
    val authenticationData: AuthenticationData? = null
) : RestResponse() {

    /**
     * Used when no headers are available; they become an empty map.
     */
    internal constructor(errorCode: Int, errorMessage: String) : this(errorCode, errorMessage, emptyMap())
}
