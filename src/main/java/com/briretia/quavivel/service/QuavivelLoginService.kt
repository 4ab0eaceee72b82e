/*
 * Serves host-app login requests with a PKCE exchange run on the main thread: each request makes a
 * fresh verifier and S256 challenge, passes the challenge to the AuthCodeProvider set earlier, and
 * returns the auth code together with the verifier as a JSON payload. setChallengeCallback must be
 * called before requestLogin, or the request ends with INTERNAL_ERROR. Only one login coroutine is
 * tracked, and a new request cancels the previous one. Any thrown error is reported through the
 * same result callback.
 */
package com.briretia.quavivel.service

import android.content.Context
import com.quavivel.android.sdk.platform.api.HostLoginResult
import com.quavivel.android.sdk.platform.api.LoginService
import auth.AuthCodeProvider
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class QuavivelLoginService : LoginService {
    /**
     * The SupervisorJob keeps one failed login coroutine from cancelling the scope, so later
     * requests can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loginJob: Job? = null
    private var challengeCallback: AuthCodeProvider? = null

    private fun generatePkcePair(): Pair<String, String> {
        val random = SecureRandom()
        val bytes = ByteArray(32)
        // 32 random bytes encode to a 43-character verifier without padding, since 32 * 4 / 3 is
        // 42.67, rounded up.
        random.nextBytes(bytes)
        // code_verifier: URL 安全的 Base64 编码（无填充，无换行）
        val codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        // code_challenge = S256: BASE64URL(SHA256(ASCII(code_verifier)))
        val digest = MessageDigest.getInstance("SHA-256")
        val sha256 = digest.digest(codeVerifier.toByteArray(Charsets.UTF_8))
        // SHA-256 yields 32 bytes, so the challenge is also 43 characters; the verifier is pure
        // ASCII, so its UTF-8 bytes equal its ASCII bytes.
        val codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256)

        return codeVerifier to codeChallenge
    }

    fun setChallengeCallback(callBack: AuthCodeProvider) {
        this.challengeCallback = callBack
    }

    override fun requestLogin(context: Context, loginResultCallback: LoginService.LoginResultCallback) {
        // A cancelled earlier request may never reach its own onResult.
        loginJob?.cancel()
        loginJob = scope.launch {
            try {
                val pair = generatePkcePair()
                val provider = challengeCallback ?: return@launch loginResultCallback.onResult("INTERNAL_ERROR", "callBack is null", null)
                // Only the challenge leaves this class here; the verifier stays local until it is
                // paired with the returned code.
                val (errCode, errMsg, authCode) = provider.invoke(pair.second, "S256")
                val jsonString = JSONObject(mapOf("authCode" to authCode, "codeVerifier" to pair.first)).toString()
                // A null message becomes an empty string, and the payload is sent whatever errCode
                // holds.
                loginResultCallback.onResult(errCode, errMsg ?: "", HostLoginResult(jsonString))
            } catch (err: Throwable) {
                loginResultCallback.onResult("INTERNAL_ERROR", err.message ?: "", null)
            }
        }
    }
}
