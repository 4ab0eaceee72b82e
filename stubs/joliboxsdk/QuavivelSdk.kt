/*
 * Stand-in for the QuaviVel mini-app SDK's entry point (the SDK is not to be had). It keeps what the
 * host sets and, when a mini-app (drama or game) is opened, does what the SDK does first: it asks
 * the host's LoginService (from the provider given at start) to sign the user in and keeps the
 * outcome in [lastLogin]. Nothing is shown.
 */
package joliboxsdk

import android.content.Context
import com.quavivel.android.sdk.platform.api.HostLoginResult
import com.quavivel.android.sdk.platform.api.QuavivelSDKProvider
import com.quavivel.android.sdk.platform.api.core.JoliResult

object QuavivelSdk {
    /** A host login's outcome: its code, message and payload. */
    data class Login(val code: String, val message: String, val result: HostLoginResult?)

    private var context: Context? = null
    var appKey: String? = null
        private set
    var provider: QuavivelSDKProvider? = null
        private set
    var language: String? = null
        private set
    val deviceParams = mutableMapOf<String, String>()
    var analyticsTracker: Any? = null
        private set
    /** The mini-apps opened, in order ("drama", "game"). */
    val opened = mutableListOf<String>()
    var resumed = 0
        private set
    @Volatile
    var lastLogin: Login? = null
        private set

    fun start(context: Context, appKey: String, provider: QuavivelSDKProvider) {
        this.context = context.applicationContext
        this.appKey = appKey
        this.provider = provider
    }

    fun stop() {
        provider = null
        context = null
    }

    fun logout(callback: (JoliResult) -> Unit) {
        lastLogin = null
        callback(JoliResult(0, "logged out"))
    }

    fun clearLogin() {
        lastLogin = null
    }

    fun setLanguage(language: String) {
        this.language = language
    }

    fun setDeviceParams(params: Map<String, String>) {
        deviceParams.putAll(params)
    }

    fun setAnalyticsTracker(tracker: Any) {
        analyticsTracker = tracker
    }

    fun resume() {
        resumed++
    }

    fun startDrama() = open("drama")

    fun startGame() = open("game")

    private fun open(app: String) {
        val provider = checkNotNull(provider) { "QuavivelSdk.start was not called" }
        opened += app
        provider.getLoginService().requestLogin(checkNotNull(context)) { code, message, result ->
            lastLogin = Login(code, message, result)
        }
    }

    /** Forgets everything (between tests). */
    fun reset() {
        stop()
        appKey = null; language = null; analyticsTracker = null; lastLogin = null; resumed = 0
        deviceParams.clear(); opened.clear()
    }
}
