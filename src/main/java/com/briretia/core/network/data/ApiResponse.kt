package com.briretia.core.network.data

/**
 * The body every ApiService call returns: a business [code] ("SUCCESS" when the request went
 * through), a [message] meant for the user, the payload in [data] and free-form [extra] that some
 * endpoints attach (a JSON object, read back with Gson).
 */
data class ApiResponse<T>(
    val code: String?,
    val message: String?,
    val data: T?,
    val extra: Any? = null
) : java.io.Serializable {
    companion object {
        const val SUCCESS = "SUCCESS"

        /**
         * A successful response built on the client, e.g. to stand in for a call that was
         * skipped or to repackage data that came from elsewhere.
         */
        fun <T> success(data: T?, message: String? = null, extra: Any? = null): ApiResponse<T> =
            ApiResponse(SUCCESS, message, data, extra)

        fun <T> of(code: String?, message: String?, data: T?, extra: Any?): ApiResponse<T> =
            ApiResponse(code, message, data, extra)
    }
}
