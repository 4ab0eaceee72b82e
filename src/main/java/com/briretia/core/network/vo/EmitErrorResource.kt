/*
 * Turns a failure into an emitted Resource. An AtomeHttpException whose code is not bypassed posts
 * a status event first. A security-verification or KYC condition can then post a
 * UserExceptionStatusEvent and end with an INTERCEPT resource. Otherwise, and always for bypassed
 * codes, an error resource with the meta message, extra and code is emitted, while other
 * throwables get a generic error.
 */
package com.briretia.core.network.vo

import com.briretia.core.analytics.events.UserExceptionStatusEvent
import com.briretia.core.network.data.SecurityVerification
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.utils.JsonUtils
import com.briretia.resources.R
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.FlowCollector
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * 通用处理该异常里包含业务层的错误
 * @param e 需要处理的异常
 * @param byPassedErrorCodes 不需要通用处理的业务异常的错误码，
 * 语义在于指哪些异常你可以在具体的 repo 里自行处理。
 *
 * 例如：
 * ```
 * @GET("xxxx/xx")
 * override fun getXXX(): Flow<Resource<Boolean>> = flow {
 *   emit(callFetchDataService({
 *       apiService.getXxx()
 *   }, extractData = true, byPassedErrorCodes = arrayOf("502009")))
 * }
 * ```
 * 这里根据 byPassedErrorCodes 的面值即可知道这里是在 getXXX() 接口中处理 502009 异常的。
 * 而不是将 502009 交给通用处理，否则你在 repo 的调用看起来就是不完整的。
 */

suspend fun FlowCollector<Resource<Any?>>.emitError(e: Throwable, byPassedErrorCodes: Array<String>) {
    // Every throwable is logged before any branching, bypassed codes included.
    Timber.e(e)
    if (e is AtomeHttpException) {
        // A bypassed code, such as 502009 in the example above, skips the status event and both
        // interceptions and goes straight to the error emission at the end of this branch.
        if (!byPassedErrorCodes.contains(e.meta.code)) {
            postStatusEvent(null, e.meta.code, e.meta.msg, JsonUtils.toJson(e.meta.extra))
            if (e.meta.needSecurityVerification()) {
                val type = object : TypeToken<SecurityVerification>() {}.type
                // Parsing is wrapped in runCatching, so a missing or malformed extra just leaves the
                // scenario unmatched instead of throwing.
                val attempt = runCatching {
                    GsonUtils.fromJson<SecurityVerification>(
                        GsonUtils.toJson(e.meta.extra),
                        type
                    )
                }
                // Only the ANTI_FRAUD_LOGIN scenario intercepts; any other scenario, or a failed
                // parse, falls through to the KYC check below.
                if (attempt.getOrNull()?.scenario == "ANTI_FRAUD_LOGIN") {
                    EventBus.getDefault().post(
                        UserExceptionStatusEvent(
                            exceptionStatus = "NEED_SECURITY_VERIFICATION",
                            msg = e.meta.extra
                        )
                    )
                    // The return after this INTERCEPT emission stops the generic error from also
                    // being emitted for the same failure.
                    emit(Resource(Status.INTERCEPT, null, e.meta.msg, e.meta.extra))
                    return
                }
            }
            if (e.meta.needStartKYCFlow()) {
                EventBus.getDefault().post(
                    UserExceptionStatusEvent(
                        exceptionStatus = "KYC_ENTRANCE",
                        msg = e.meta.extra
                    )
                )
                emit(Resource(Status.INTERCEPT, null, e.meta.msg, e.meta.extra))
                return
            }
        }
        emit(Resource.error(e, e.meta.msg, null, e.meta.extra, e.meta?.code))
    } else {
        // Non-HTTP failures post a rate-limit event and carry the no_internet_toast string instead
        // of a server message.
        postRateLimitEvent(e)
        emit(
            Resource.errorWithMessage(
                e,
                Utils.getApp().getString(R.string.no_internet_toast),
                null,
                null
            )
        )
    }
}
