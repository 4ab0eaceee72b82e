package app.rest

import android.net.Uri
import com.moengage.core.internal.rest.RequestType
import com.moengage.core.internal.rest.exceptions.InvalidRequestException
import app.config.CompressionConfig
import app.rest.interceptor.Interceptor
import app.utils.toJsonObject
import java.security.InvalidKeyException
import kotlinx.serialization.json.JsonObject
import app.model.EncryptionKey
import org.json.JSONObject

/**
 * The [RequestBuilder] class is responsible for the construction of the [RestRequest].
 *
 * This class follows a fluent builder pattern, where each method returns the builder itself,
 * thereby allowing method calls to be chained. The chain must end with a call to the [build] method,
 * which constructs the [RestRequest] with the chosen options.
 */
class RequestBuilder(
    private val uri: Uri,
    private val requestType: RequestType,
) {
    private var headers: MutableMap<String, String> = mutableMapOf()

    private var body: JsonObject? = null

    private var contentType = "application/json"

    private var timeout = 10

    private var retryEnabled = true

    private var interceptors: MutableList<Interceptor> = mutableListOf()

    private var encryptionKey: EncryptionKey = EncryptionKey.empty()

    private var encrypted = false

    /**
     * Read from CompressionConfig when the builder is created. A later setCompressed call
     * overrides it.
     */
    private var compressed = CompressionConfig.isEnabled()

    /**
     * Sets the JSON body for the request.
     * @param jsonBody The JSON object to set as the body.
     */
    fun setJsonBody(jsonBody: JsonObject) = apply {
        this.body = jsonBody
    }

    /**
     * Converts a JSONObject to a JsonObject and sets it as the body.
     * @param jsonObject The JSONObject to convert and set as the body.
     */
    @Suppress("unused")
    fun setBodyFromJson(jsonObject: JSONObject?) = apply {
        // Passing null clears any body set earlier, which makes a GET request valid again.
        this.body = if (jsonObject != null) jsonObject.toJsonObject() else null
    }

    /**
     * Adds a header to the request.
     * @param headerKey The key of the header.
     * @param headerValue The value of the header.
     */
    fun addHeader(headerKey: String, headerValue: String) = apply {
        // A repeated key replaces the earlier value instead of adding a second header.
        this.headers[headerKey] = headerValue
    }

    /**
     * Adds multiple headers to the request.
     * @param headersMap A map containing the headers to add.
     */
    fun addHeaders(headersMap: Map<String, String>) = apply {
        // Keys already present are overwritten by the values in headersMap.
        this.headers.putAll(headersMap)
    }

    /**
     * Adds an interceptor to the request.
     * @param interceptor The interceptor to add.
     */
    fun addInterceptor(interceptor: Interceptor) = apply {
        // Interceptors are kept in the order they are added.
        this.interceptors.add(interceptor)
    }

    /**
     * Adds a list of interceptors to the request.
     * @param interceptors The list of interceptors to add.
     */
    fun addInterceptors(interceptors: List<Interceptor>) = apply {
        this.interceptors.addAll(interceptors)
    }

    /**
     * Sets whether the request data should be encrypted.
     * @param encrypted A boolean flag indicating whether the data should be encrypted.
     */
    fun setEncrypted(encrypted: Boolean) = apply {
        this.encrypted = encrypted
    }

    /**
     * Disables request retry.
     */
    fun disableRetry() = apply {
        this.retryEnabled = false
    }

    /**
     * Sets the encryption key for encrypting the payload.
     * @param networkDataEncryptionKey The encryption key to set.
     */
    fun setEncryptionKey(networkDataEncryptionKey: EncryptionKey) = apply {
        this.encryptionKey = networkDataEncryptionKey
    }

    /**
     * Sets whether the request data should be compressed.
     * @param compressed A boolean flag indicating whether the data should be compressed.
     */
    fun setCompressed(compressed: Boolean) = apply {
        this.compressed = compressed
    }

    /**
     * Validates and builds the [RestRequest] based on the specified configuration.
     * @return The built RestRequest object.
     */
    fun build(): RestRequest {
        // Checked only at build time, so the order of setter calls does not matter. A GET request
        // that was given a body fails here rather than at send time.
        if (requestType == RequestType.GET && this.body != null) {
            throw InvalidRequestException("GET request cannot have a body.")
        }
        // An encryption key is only checked when it is enabled. The default EncryptionKey.empty()
        // passes as long as it is not enabled.
        if (encryptionKey.enabled && (encryptionKey.key.isEmpty() || encryptionKey.version.isEmpty())) {
            throw InvalidKeyException("Encryption key & version cannot be null.")
        }
        return RestRequest(
            requestType = requestType,
            headers = headers,
            body = body,
            contentType = contentType,
            uri = uri,
            timeout = timeout,
            retryEnabled = retryEnabled,
            interceptors = interceptors,
            encryptionKey = encryptionKey,
            encrypted = encrypted,
            compressed = compressed
        )
    }

    /**
     * Headers and interceptors are copied into new collections, so adding to this builder leaves
     * the source request unchanged. The body and encryption key are shared, not copied.
     */
    constructor(request: RestRequest) : this(request.uri, request.requestType) {
        headers = request.headers.toMutableMap()
        body = request.body
        contentType = request.contentType
        timeout = request.timeout
        retryEnabled = request.retryEnabled
        interceptors = request.interceptors.toMutableList()
        encryptionKey = request.encryptionKey
        encrypted = request.encrypted
        compressed = request.compressed
    }
}
