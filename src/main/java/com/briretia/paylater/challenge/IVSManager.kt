package com.briretia.paylater.challenge

import android.app.Activity
import android.os.Bundle
import com.briretia.commonbiz.mvvm.base.FlowEngine
import com.briretia.commonbiz.network.ChallengeResponse
import com.briretia.core.network.data.SecurityVerification
import com.briretia.core.utils.JsonUtils
import java.util.UUID

/**
 * The app's entry to the backend's security verification (IVS). A view model that cannot open
 * screens hands the verification an error asked for to [verify] and passes the id it gets to its
 * screen, which runs it with [run].
 */
object IVSManager {
    private val pending = HashMap<String, Verification>()

    /** The verification an error's extra carries (as Gson parsed it), or null when it holds none. */
    fun buildChallenge(data: Any?): ChallengeResponse? =
        JsonUtils.fromJson(JsonUtils.toJson(data), ChallengeResponse::class.java)?.takeIf { !it.challenges.isNullOrEmpty() }

    /**
     * Keeps the verification [data] (an error's extra) asks for until a screen [run]s it; [extras]
     * go to every step. Returns its id. [callback] hears of it when it does not pass.
     */
    fun verify(data: Any?, extras: Bundle, callback: VerificationCallback? = null): String {
        val id = UUID.randomUUID().toString()
        pending[id] = Verification(buildChallenge(data), extras, callback)
        return id
    }

    /**
     * Runs the verification [id] from [host]: [onResult] gets whether it passed and the extras. One
     * that did not pass is also told to its callback: "ERROR" when a step failed for good (its
     * message), "CANCEL" when the user left.
     */
    fun run(host: Activity, id: String, onResult: (passed: Boolean, extras: Bundle) -> Unit) {
        val verification = pending.remove(id) ?: return
        val challenge = verification.challenge
        if (challenge == null) {
            verification.callback?.onVerificationError(mapOf("code" to "ERROR"))
            onResult(false, verification.extras)
            return
        }
        FlowEngine.start(host, challenge, verification.extras) { passed, extras ->
            if (!passed) {
                verification.callback?.onVerificationFailed(
                    SecurityVerification(challenge.scenario, extras.getString(FlowEngine.KEY_TOKEN), challenge.challenges, false)
                )
                val message = extras.getString(FlowEngine.KEY_MESSAGE)
                verification.callback?.onVerificationError(
                    mapOf("code" to if (message != null) "ERROR" else "CANCEL", "message" to message)
                )
            }
            onResult(passed, extras)
        }
    }

    /** Hears of a verification that did not pass: its state, then the result data ("code", "message"). */
    interface VerificationCallback {
        fun onVerificationFailed(securityVerification: SecurityVerification) {}

        fun onVerificationError(data: Map<*, *>)
    }

    private class Verification(val challenge: ChallengeResponse?, val extras: Bundle, val callback: VerificationCallback?)
}
