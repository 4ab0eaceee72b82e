/*
 * Runs a RestRequest by wrapping it in a RequestContext, passing it through an InterceptorChain
 * built from the request's interceptors, and executing whatever proceed returns.
 */
package app.rest

import app.rest.interceptor.InterceptorChain
import app.model.SdkInstance

/**
 * [RequestExecutor] class is responsible for the rest request execution.
 * */
internal class RequestExecutor(
    private val request: RestRequest,
    private val sdkInstance: SdkInstance
) {

    private val logTag = "Core_RestClient ${request.uri.encodedPath} ${request.requestType}"

    internal fun execute(): RestResponse {
        return executeRequest()
    }

    private fun executeRequest(): RestResponse {
        return try {
            val requestContext = RequestContext(request)
            InterceptorChain(
                interceptors = request.interceptors,
                request = requestContext,
                sdkInstance = sdkInstance
            ).proceed(requestContext).execute()
        } catch (e: Throwable) {
            // The error is logged only for requests with retry enabled.
            if (request.retryEnabled)
                sdkInstance.logger.log(1, e) { "$logTag execute(): " }
            // Any Throwable, including errors thrown by interceptors, becomes a failure with code
            // -100, an empty message and no headers.
            NetworkFailure(-100, "")
        }
    }
}
