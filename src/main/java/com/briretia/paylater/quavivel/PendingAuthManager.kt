package com.briretia.paylater.quavivel

import com.alibaba.android.arouter.launcher.ARouter
import java.util.concurrent.ConcurrentHashMap

/**
 * The mini-app's third-party sign-ins that wait for the user: [startAuthorization] keeps the
 * waiting side's callback under the request id and opens the sign-in page
 * (/path/third_part_auth_page) on the authorize url; the page hands back the redirect's code,
 * state and error ([complete]) or, when left without one, [cancel]s. It also remembers which user
 * the mini-app was last signed in for, so its session is resumed only for that user.
 */
object PendingAuthManager {
    /** Called with the redirect's code, state, error and error_description. */
    private val pending = ConcurrentHashMap<String, (String?, String?, String?, String?) -> Unit>()

    @Volatile
    private var authorizedUserId: String? = null

    fun startAuthorization(
        requestId: String,
        authUrl: String,
        interceptorUrl: String,
        callback: (String?, String?, String?, String?) -> Unit,
    ) {
        pending[requestId] = callback
        ARouter.getInstance().build("/path/third_part_auth_page")
            .withString("arg_auth_request_id", requestId)
            .withString("arg_auth_url", authUrl)
            .withString("arg_auth_interceptor_url", interceptorUrl)
            .navigation()
    }

    /** The page caught the redirect: the waiting side gets its values; an unknown id is ignored. */
    fun complete(requestId: String, code: String?, state: String?, error: String?, errorDescription: String?) {
        pending.remove(requestId)?.invoke(code, state, error, errorDescription)
    }

    /** The page was left before the redirect: the waiting side is released with a cancellation. */
    fun cancel(requestId: String) {
        pending.remove(requestId)?.invoke(null, null, "USER_CANCELLED", "Authorization cancelled")
    }

    /** The waiting side gave up (its coroutine was cancelled): the request is dropped unanswered. */
    fun cancelAuthorization(requestId: String) {
        pending.remove(requestId)
    }

    /** The user the mini-app was signed in for, recorded after a successful sign-in. */
    fun setUserId(userId: String?) {
        authorizedUserId = userId
    }

    /** True when [userId] is the user the mini-app was signed in for, so its session may resume. */
    fun hasPendingAuth(userId: String?): Boolean = userId != null && userId == authorizedUserId
}
