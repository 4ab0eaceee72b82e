/*
 * Turns a flow of ApiResponse values into a flow of Resource states, and adds operators that react
 * to those states. asFlowResource runs the upstream inside a new flow, with a start hook, an error
 * hook and ApiResponseCollector all writing to the same downstream emitter. Each on* operator
 * follows the same pattern: it re-collects the Resource flow through a collector built from the
 * downstream emitter and the caller's action. Rate limiting and known user exception codes are
 * reported as UserExceptionStatusEvent through the default EventBus.
 */
package com.briretia.core.network.vo

import callback.ExtraTransformFunction
import callback.TransformFunction
import com.briretia.core.analytics.events.UserExceptionStatusEvent
import com.briretia.core.network.data.ApiResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Response

/**
 * Because catch sits after onStart, it receives exceptions from the upstream and from emitStart,
 * but not from ApiResponseCollector, which is downstream of it. byPassedErrorCodes is passed only
 * to emitCatch and defaults to an empty array.
 */
fun <T> Flow<ApiResponse<T>>.asFlowResource(
    byPassedErrorCodes: Array<String> = arrayOf()
): Flow<Resource<T>> = flow {
    this@asFlowResource.onStart {
        emitStart(this@flow)
    }.catch { cause ->
        emitCatch(byPassedErrorCodes, this@flow, cause)
    }.collect(ApiResponseCollector(this))
}

/**
 * Only an HttpException with code 429 posts an event. extra is the "extra" JSON object of the
 * error body as a string, and it is null when the body is absent, is not JSON, or lacks that
 * object. Reading the OkHttp body with string() consumes it, so it cannot be read again
 * afterwards.
 */
fun postRateLimitEvent(e: Throwable) {
    if (e is HttpException && e.code() == 429) {
        val extra = e.response()?.errorBody()?.string()?.let {
            runCatching { JSONObject(it).optJSONObject("extra")?.toString() }.getOrNull()
        }
        EventBus.getDefault().post(UserExceptionStatusEvent("API_RATE_LIMITING", extra = extra))
    }
}

/**
 * Turns a 429 response into the HttpException form that postRateLimitEvent recognizes.
 */
fun throwOnRateLimit(resp: Response<*>) {
    if (resp.code() == 429) throw HttpException(resp)
}

/**
 * Posts a status event for known user exception codes; returns whether the code was handled.
 */
fun postStatusEvent(
    message: String?,
    errorCode: String?,
    extra: String?,
    showStatus: String?
): Boolean {
    // A null or unlisted code posts nothing and returns false. The first three codes pass null in
    // place of showStatus, while the last three forward it. For example, "FORCE_UPGRADE" posts an
    // event carrying showStatus and returns true.
    if ("UNAUTHORIZED" == errorCode) {
        EventBus.getDefault().post(
            UserExceptionStatusEvent(
                "UNAUTHORIZED",
                extra,
                null,
                message
            )
        )
    } else if ("INACTIVE_USER" == errorCode) {
        EventBus.getDefault().post(
            UserExceptionStatusEvent(
                "INACTIVE_USER",
                extra,
                null,
                message
            )
        )
    } else if ("BANNED_USER" == errorCode) {
        EventBus.getDefault().post(
            UserExceptionStatusEvent(
                "BANNED_USER",
                extra,
                null,
                message
            )
        )
    } else if ("FORCE_UPGRADE" == errorCode) {
        EventBus.getDefault().post(
            UserExceptionStatusEvent(
                "FORCE_UPGRADE",
                extra,
                showStatus,
                message
            )
        )
    } else if ("STOP_SERVICE" == errorCode) {
        EventBus.getDefault().post(
            UserExceptionStatusEvent(
                "STOP_SERVICE",
                extra,
                showStatus,
                message
            )
        )
    } else if ("NEED_SET_SECURE_PASSCODE" == errorCode) {
        EventBus.getDefault().post(
            UserExceptionStatusEvent(
                "NEED_SET_SECURE_PASSCODE",
                extra,
                showStatus,
                message
            )
        )
    } else {
        return false
    }
    return true
}

/**
 * Each operator builds a new cold flow, so nothing runs until it is collected. The wrapped
 * collector decides which statuses reach the action.
 */
fun <T> Flow<Resource<T>>.onCheckIntegrity(): Flow<Resource<T>> = flow {
    this@onCheckIntegrity.collect(CheckIntegrityTransformCollector(this))
}

fun <T> Flow<Resource<T>>.onError(action: TransformFunction): Flow<Resource<T>> = flow {
    this@onError.collect(OnErrorTransformCollector(this, action))
}

fun <T> Flow<Resource<T>>.onErrorWithExtra(action: ExtraTransformFunction): Flow<Resource<T>> = flow {
    this@onErrorWithExtra.collect(OnErrorWithExtraTransformCollector(this, action))
}

fun <T> Flow<Resource<T>>.onRunning(action: suspend () -> Unit): Flow<Resource<T>> = flow {
    this@onRunning.collect(OnRunningCollector(this, action))
}

fun <T> Flow<Resource<T>>.onSuccess(action: suspend (T?) -> Unit): Flow<Resource<T>> = flow {
    this@onSuccess.collect(OnSuccessCollector(this, action))
}

fun <T> Flow<Resource<T>>.onSuccessWithMsg(action: suspend (T?, String?, String?) -> Unit): Flow<Resource<T>> = flow {
    this@onSuccessWithMsg.collect(OnSuccessWithMsgCollector(this, action))
}

fun <T> Flow<Resource<T>>.onSuccessWithExtraAndMsg(action: suspend (T?, Any?, String?) -> Unit): Flow<Resource<T>> = flow {
    this@onSuccessWithExtraAndMsg.collect(OnSuccessWithExtraAndMsgCollector(this, action))
}

/**
 * These are two of the codes that postStatusEvent forwards together with showStatus.
 */
fun isStopOrForceUpgrade(errorCode: String?): Boolean {
    return errorCode == "STOP_SERVICE" || errorCode == "FORCE_UPGRADE"
}

/**
 * One state of a request: its [status], the payload [data], the server's [message], [extra] and
 * [code], and for a failure the [throwable] behind it.
 */
data class Resource<out T>(
    val status: Status,
    val data: T?,
    val message: String?,
    val extra: Any? = null,
    val code: String? = null,
    val throwable: Throwable? = null
) {
    /**
     * Each factory fixes status. loading and success leave throwable null, and errorWithMessage
     * differs from error only by setting code to null.
     */
    companion object {
        fun <T> loading(data: T?, message: String?): Resource<T> =
            Resource(Status.RUNNING, data, message)

        fun <T> success(data: T?, message: String?, extra: Any?, code: String?): Resource<T> =
            Resource(Status.SUCCESS, data, message, extra, code)

        fun <T> error(
            throwable: Throwable?,
            message: String?,
            data: T?,
            extra: Any?,
            code: String?
        ): Resource<T> = Resource(Status.FAILED, data, message, extra, code, throwable)

        /**
         * A failure without a business code, shown with [message] (e.g. a network error).
         */
        fun <T> errorWithMessage(
            throwable: Throwable?,
            message: String?,
            data: T?,
            extra: Any?
        ): Resource<T> = Resource(Status.FAILED, data, message, extra, null, throwable)
    }
}
