/*
 * Serves a web view widget: most methods wrap one ApiService call, made from a fresh service
 * instance, in a cold flow that emits a single result when collected. proxyRequest runs a page's
 * HTTP request, described by a params map, against the app's base URL on the IO dispatcher. It
 * answers through a dsbridge CompletionHandler with a JSON object of data, status, headers and the
 * incoming params as config. After answering, it posts status and rate-limit events.
 * registerHandler passes params to the event tracker and completes the handler with the tracker's
 * JSON.
 */
package com.briretia.paylater.widget.webview.data

import com.briretia.core.network.ApiFactory
import com.briretia.core.utils.AppEnv
import com.briretia.commonbiz.network.AfMerchantLoadChainReq
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.ClaimVoucherReq
import com.briretia.commonbiz.network.FavoriteMerchantUrlReq
import com.briretia.core.analytics.EventTracker
import com.briretia.core.network.vo.postRateLimitEvent
import com.briretia.core.network.vo.postStatusEvent
import com.briretia.core.network.vo.throwOnRateLimit
import com.blankj.utilcode.util.JsonUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flow
import okhttp3.MultipartBody
import org.json.JSONObject
import timber.log.Timber
import wendu.dsbridge.CompletionHandler

class WebViewRepo(private var apiFactory: ApiFactory) {
    /**
     * Nothing is sent until the flow is collected, and each collection repeats the call with a
     * fixed "MERCHANT_HOMEPAGE" value in the request.
     */
    fun claimVoucher(campaignId: String) =
        flow { emit(apiFactory.create(ApiService::class.java).claimCampaignReward(campaignId, ClaimVoucherReq("MERCHANT_HOMEPAGE"))) }

    fun fetchPayment(token: String) =
        flow { emit(apiFactory.create(ApiService::class.java).getPayment(token)) }

    fun favoriteMerchantUrl(req: FavoriteMerchantUrlReq) =
        flow { emit(apiFactory.create(ApiService::class.java).getFavoritePage(req)) }

    /**
     * The suspend modifier is not needed to build this flow, but it still forces callers to be in
     * a coroutine.
     */
    suspend fun getCardInfo(cardId: String, productLine: String) = flow {
        emit(apiFactory.create(ApiService::class.java).getCardDetail(cardId, productLine))
    }

    fun fetchOnlineMerchantInfo(merchantBrandId: String) = flow {
        emit(apiFactory.create(ApiService::class.java).getBrandOnlineMerchant(merchantBrandId))
    }

    fun afMerchantUrlLoadChain(chainReq: AfMerchantLoadChainReq) =
        flow { emit(apiFactory.create(ApiService::class.java).afUserClick(chainReq)) }

    /** A file a page sends (transferFile), uploaded under the user's id as the card images are. */
    fun uploadFile(userId: String, file: MultipartBody.Part) =
        flow { emit(apiFactory.create(ApiService::class.java).uploadCardImage(userId, null, file)) }

    suspend fun proxyRequest(params: HashMap<*, *>?, handler: CompletionHandler<Any?>) {
        try {
            val path = params?.get("url") as? String
            val method = params?.get("method") as? String
            @Suppress("UNCHECKED_CAST") val headers = params?.get("headers") as? Map<String, String> ?: emptyMap()
            @Suppress("UNCHECKED_CAST") val ignoredErrorCodes =
                params?.get("ignoredErrorCodes") as? List<String> ?: emptyList()
            // The inner params initializer still reads the outer argument, so config echoes the
            // page's map. For example, {"url":"/x"} with no "method" completes with status 400 and
            // makes no network call.
            if (path.isNullOrBlank() || method.isNullOrBlank()) {
                val params = mapOf(
                    "data" to null,
                    "status" to 400,
                    "headers" to null,
                    "config" to params,
                    "appErrorMessage" to "url path or method cant be empty!!!"
                )
                handler.complete(JSONObject(params))
                return
            }

            withContext(Dispatchers.IO) {
                // A leading slash is dropped so that "/user/info" becomes "user/info" before it is
                // appended to the base URL.
                val url = AppEnv.getBaseUrl() + path.removePrefix("/")

                val data = params?.get("data")

                // Matching is case-sensitive, so "post" throws IllegalArgumentException and the
                // catch answers with status 400 and that message.
                val resp = when (method) {
                    "POST" -> {
                        // With no "data" entry, a POST goes out without a body.
                        if (data == null) {//support post no body
                            apiFactory.create(ApiService::class.java).postUrlWithHeaders(url, headers)
                        } else {
                            apiFactory.create(ApiService::class.java).postToUrl(url, data, headers)
                        }
                    }

                    "GET" -> {
                        apiFactory.create(ApiService::class.java).fetchHashMapResponse(url, headers)
                    }

                    "DELETE" -> {
                        apiFactory.create(ApiService::class.java).deleteUrlWithBody(url, data, headers)
                    }

                    else -> throw IllegalArgumentException("unsupported method $method")
                }

                if (resp != null) {
                    val params = mapOf(
                        "data" to resp.body(),
                        "status" to resp.code(),
                        "headers" to resp.headers(),
                        "config" to params
                    )
                    val result = JSONObject(params)

                    // The page gets its answer before any status or rate-limit reporting runs.
                    handler.complete(result)

                    // The returned Result is ignored, and the runCatching inside means a malformed
                    // body cannot reach the outer catch and complete the handler a second time.
                    checkResponseCode(url, result, ignoredErrorCodes)
                    // A rate-limit throw only posts an event here, because the handler has already
                    // been completed.
                    runCatching { throwOnRateLimit(resp) }.onFailure { postRateLimitEvent(it) }
                }
            }
        } catch (e: Throwable) {
            // Every caught throwable is offered to the rate-limit reporter before the 400 reply is
            // built.
            postRateLimitEvent(e)
            val params = mapOf(
                "data" to null,
                "status" to 400,
                "headers" to null,
                "config" to params,
                "appErrorMessage" to e.message
            )
            val result = JSONObject(params)
            handler.complete(result)
            Timber.e("proxyRequest $e resp $result")
        }
    }

    fun registerHandler(params: HashMap<*, *>?, handler: CompletionHandler<Any?>) {
        // The unchecked cast lets the tracker take the bridge's map, and it calls back with a
        // JSONObject that completes the page's handler.
        EventTracker.getInstance().trackingEventPoxyRequest(params as HashMap<Any, Any>?) { invokeHandler(handler, it) }
    }

    /**
     * Reads code, message and extra from the response body under "data". For example, with
     * ignoredErrorCodes ["1001"] and a body code of "1001", no status event is posted.
     */
    private fun checkResponseCode(
        url: String, result: JSONObject, ignoredErrorCodes: List<String>
    ): Result<Unit> {
        return runCatching {
            val responseData = JsonUtils.getJSONObject(result, "data", JSONObject())
            val responseCode = JsonUtils.getString(responseData, "code")
            val responseMsg = JsonUtils.getString(responseData, "message")
            val extra = JsonUtils.getString(responseData, "extra")
            Timber.d(" responseCode $responseCode responseMsg $responseMsg")

            if (!ignoredErrorCodes.contains(responseCode)) {
                postStatusEvent(url, responseCode, responseMsg, extra)
            }

        }
    }

    private fun invokeHandler(handler: CompletionHandler<Any?>, jo: JSONObject) {
        handler.complete(jo)
    }

}
