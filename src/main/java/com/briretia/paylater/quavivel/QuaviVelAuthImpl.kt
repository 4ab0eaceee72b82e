/*
 * Sends an OAuth authorization-code request and turns the HTTP response into a QuaviVelLoginResult.
 * A random UUID serves as the OAuth state and as the key for a pending authorization. A 200
 * response carries an error body. A 302 whose Location already points at the callback path is
 * parsed at once. Any other Location is handed to PendingAuthManager, and the coroutine stays
 * suspended until AuthCallback resumes it. If the coroutine is cancelled first, CancelHandler
 * drops the pending entry under the same UUID.
 */
package com.briretia.paylater.quavivel

import com.briretia.core.bridge.BridgeManager
import android.net.Uri
import api.OAuthApiFactory
import auth.JoliBoxAuth
import com.briretia.commonbiz.network.ApiService
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.postStatusEvent
import com.briretia.core.utils.AppEnv
import com.briretia.core.utils.JsonUtils
import com.briretia.paylater.quavivel.bean.QuaviVelLoginResult
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.UUID
import kotlin.coroutines.resume

class QuaviVelAuthImpl(
    private val oAuthApiFactory: OAuthApiFactory,
) : JoliBoxAuth {
    private fun getClientId(): String = BridgeManager.getInstance().getAppConfig().getAppId()
    private val callbackPath = "/quavivel/callback"

    override suspend fun requestAuthCallback(
        identifier: String,
        number: String,
    ): QuaviVelLoginResult {
        // This value is sent as the state parameter, later matched by AuthCallback, and used as
        // the PendingAuthManager key for registration and cancellation.
        val uuid = UUID.randomUUID().toString()
        // Keeps the scheme and host of the base URL but replaces its whole path. A base URL with
        // path /api becomes the same host with path /quavivel/callback.
        val redirectUri = Uri.parse(AppEnv.getBaseUrl()).buildUpon().path(callbackPath).build()
        val clientId = getClientId()

        val response =
            try {
                // The arguments are, in order: response type "code", client id, scope "read
                // write", redirect URI, state, and then identifier and number.
                oAuthApiFactory.create(ApiService::class.java).authorize(
                    "code",
                    clientId,
                    "read write",
                    redirectUri.toString(),
                    uuid,
                    identifier,
                    number,
                )
            } catch (e: Throwable) {
                // Every throwable, whether or not it is an AtomeHttpException, ends in a
                // NETWORK_ERROR result whose description includes the exception message.
                if (e is AtomeHttpException) {
                    postStatusEvent(e.meta.msg, e.meta.code, JsonUtils.toJson(e.meta.extra), null)
                }
                return QuaviVelLoginResult(
                    code = "NETWORK_ERROR",
                    message = "Authorization failed: network error, ${e.message}",
                )
            }
        return when (response.code()) {
            // OAuth  失败返回200
            200 -> {
                // The body text is searched for "code" and "message". A missing code becomes
                // ILLEGAL_STATE, so a 200 never yields SUCCESS.
                val responseValue = response.body().toString()
                val errorCode = com.blankj.utilcode.util.JsonUtils.getString(responseValue, "code")
                val errorMessage = com.blankj.utilcode.util.JsonUtils.getString(responseValue, "message")
                QuaviVelLoginResult(
                    code = errorCode ?: "ILLEGAL_STATE",
                    message = errorMessage,
                )
            }
            // 成功项目不拦截 302 默认返回OAuth2返回Location
            302 -> suspendCancellableCoroutine {
                // A missing Location header becomes an empty string, so the coroutine resumes at
                // once with ILLEGAL_STATE.
                val authUrl = response.raw().headers["Location"] ?: ""
                if (authUrl.isEmpty()) {
                    it.resume(
                        QuaviVelLoginResult(
                            code = "ILLEGAL_STATE",
                            message = "Authorization failed: auth url is null",
                        ),
                    )
                    return@suspendCancellableCoroutine
                }
                val authUri = Uri.parse(authUrl)
                // Only host and path are compared, not scheme or port. A match means the server
                // redirected straight to the callback, so the result is read from the query
                // without a pending authorization.
                if (authUri.host == redirectUri.host &&
                    authUri.path == redirectUri.path
                ) {
                    // Despite its name, this holds the authorization code. A non-blank value gives
                    // SUCCESS with the returned state passed through as is.
                    val errorCode = authUri.getQueryParameter("code")
                    val state = authUri.getQueryParameter("state")
                    val error = authUri.getQueryParameter("error")
                    val errorDescription = authUri.getQueryParameter("error_description")
                    if (!errorCode.isNullOrBlank()) {
                        it.resume(
                            QuaviVelLoginResult(
                                code = "SUCCESS",
                                message = null,
                                authCode = errorCode,
                                state = state,
                            ),
                        )
                    } else {
                        // Without a code, the provider's error and error_description are returned,
                        // with empty strings in place of missing ones.
                        it.resume(
                            QuaviVelLoginResult(
                                code = error ?: "",
                                message = errorDescription ?: "",
                                authCode = errorCode,
                                state = state,
                            ),
                        )
                    }
                } else {
                    // The Location points elsewhere, so the authorization is registered under the
                    // UUID. The coroutine resumes only when the manager invokes the AuthCallback.
                    PendingAuthManager.startAuthorization(
                        uuid,
                        authUrl,
                        redirectUri.toString(),
                        AuthCallback(uuid, it),
                    )
                    it.invokeOnCancellation(CancelHandler(uuid))
                }
            }

            else ->
                QuaviVelLoginResult(
                    code = "ILLEGAL_STATE",
                    message = "Authorization failed: unexpected HTTP status code: ${response.code()}",
                )
        }
    }

    /**
     * Resumes the suspended request from the callback's query values. A code with a matching state
     * gives SUCCESS. A code with a different state gives ILLEGAL_STATE. No code gives the
     * provider's error fields.
     */
    private class AuthCallback(
        val state: String,
        val continuation: CancellableContinuation<QuaviVelLoginResult>,
    ) : (String?, String?, String?, String?) -> Unit {
        override operator fun invoke(
            errorCode: String?,
            state: String?,
            error: String?,
            errorDescription: String?,
        ) {
            if (!errorCode.isNullOrEmpty()) {
                // For example, if the stored UUID is one value and the returned state is another,
                // the result is ILLEGAL_STATE even though a code is present.
                if (state == this.state) {
                    continuation.resume(
                        QuaviVelLoginResult(
                            code = "SUCCESS",
                            message = null,
                            authCode = errorCode,
                            state = state,
                        ),
                    )
                } else {
                    continuation.resume(
                        QuaviVelLoginResult(
                            code = "ILLEGAL_STATE",
                            message = "Authorization failed: state invalide",
                        ),
                    )
                }
            } else {
                continuation.resume(
                    QuaviVelLoginResult(
                        code = error ?: "",
                        message = errorDescription ?: "",
                    ),
                )
            }
        }
    }

    /**
     * Registered through invokeOnCancellation, it ignores the cause and removes the pending
     * authorization keyed by the request's UUID.
     */
    private class CancelHandler(
        private val key: String,
    ) : (Throwable?) -> Unit {
        override operator fun invoke(cause: Throwable?) {
            PendingAuthManager.cancelAuthorization(key)
        }
    }
}
