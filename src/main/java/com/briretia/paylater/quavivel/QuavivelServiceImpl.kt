/*
 * Adapts the Quavivel SDK to the app's IQuavivelService contract. It forwards lifecycle, language,
 * device and login calls to QuavivelSdk, and starts the SDK once with a provider built from a
 * shared login service, a shared event service, a host config and an ad service. Callers set auth
 * and event callbacks on those shared services; events then reach the JoliBoxEventCallback through
 * dispatchEvent. The injected IQuaviVelAdService both builds the SDK's ad service and is attached
 * to the context on every startService call.
 */
package com.briretia.paylater.quavivel

import adsdk.AdSdkInitializer
import adsdk.SessionStore
import android.content.Context
import android.net.Uri
import android.util.Log
import auth.JoliBoxAuth
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.AppConfigBridge
import com.briretia.core.utils.AppEnv
import com.briretia.paylater.deeplink.DeepLinkHandler
import events.JoliBoxEventCallback
import com.briretia.quavivel.service.HostConfigImpl
import com.briretia.quavivel.service.QuavivelEventService
import com.briretia.quavivel.service.QuavivelLoginService
import com.quavivel.android.sdk.platform.api.QuavivelSDKProvider
import com.quavivel.android.sdk.platform.api.core.JoliResult
import joliboxad.IQuaviVelAdService
import joliboxsdk.QuavivelSdk
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class QuavivelServiceImpl(private val iQuaviVelAdService: IQuaviVelAdService) : IQuavivelService {

    private val logTag = "JoloBox"

    /**
     * Flips to true on the first startService call and is never reset here, so QuavivelSdk.start
     * runs at most once per instance.
     */
    private val started = AtomicBoolean(false)
    private val loginService = QuavivelLoginService()
    private val eventService = QuavivelEventService()

    override fun stopSdk() {
        QuavivelSdk.stop()
    }

    override fun logout() {
        // Failures thrown by the SDK logout call are caught and only logged, so logout never
        // propagates an exception to the caller.
        runCatching {
            QuavivelSdk.logout { logLogoutResult(it) }
        }.onFailure { Log.i(logTag, "quavivel logout -> $it") }
    }

    override fun clearLogin() {
        QuavivelSdk.clearLogin()
    }

    @Suppress("SpellCheckingInspection")
    override fun setLanguage(locale: Locale) {
        // Matching uses Locale equality, so only an exact tag matches. For example, Locale("es",
        // "MX") carries a country and does not equal forLanguageTag("es"), so it falls through to
        // "en".
        val language = when (locale) {
            Locale.forLanguageTag("en") -> "en"
            Locale.forLanguageTag("es") -> "es"
            Locale.forLanguageTag("in") -> "in"
            Locale.forLanguageTag("ja") -> "ja"
            Locale.forLanguageTag("ko") -> "ko"
            Locale.forLanguageTag("ms") -> "ms"
            Locale.forLanguageTag("pt") -> "pt"
            Locale.forLanguageTag("th") -> "th"
            Locale.forLanguageTag("fil") -> "fil"
            Locale.forLanguageTag("vi") -> "vi"
            Locale.forLanguageTag("zh-Hans") -> "zh-Hans"
            Locale.forLanguageTag("zh-Hant") -> "zh-Hant"
            Locale.forLanguageTag("fr") -> "fr"
            Locale.forLanguageTag("tr") -> "tr"
            Locale.forLanguageTag("ru") -> "ru"
            Locale.forLanguageTag("bn") -> "bn"
            else -> "en"
        }
        QuavivelSdk.setLanguage(language)
    }

    override fun initSdk(context: Context) {
        val config = ConfigProvider.get()
        // The app key and secret come from ConfigProvider, together with the current API
        // environment.
        AdSdkInitializer.init(context, config.appKey, AppEnv.isProduction(), config.appSecret)
    }

    override fun handleOverloadUrl(context: Context, fromId: String?, overloadUrl: String): Boolean =
        DeepLinkHandler().resolve(Uri.parse(overloadUrl)).first

    override fun setDeviceId(deviceId: String) {
        QuavivelSdk.setDeviceParams(mapOf("atome_deviceId" to deviceId))
    }

    override fun startService(context: Context, isDebug: Boolean) {
        // getAndSet makes the check and the flag update one atomic step, so concurrent callers
        // cannot both start the SDK.
        if (!started.getAndSet(true)) {
            val appKey = ConfigProvider.get().appKey
            val provider = createProvider(isDebug)
            QuavivelSdk.start(context, appKey, provider)
        }
        // Runs on every call, including repeat calls after the SDK has already started.
        iQuaviVelAdService.attach(context)
    }

    override fun setEventCallBack(eventCallBack: JoliBoxEventCallback) {
        eventService.setEventListener { event, params ->
            dispatchEvent(eventCallBack, event, params)
        }
    }

    private fun createProvider(isDebug: Boolean): QuavivelSDKProvider {
        val hostTools = HostConfigImpl(isDebug)
        val adService = iQuaviVelAdService.createAdService(isDebug)
        // Each getter returns the same instance on every call. loginService and eventService are
        // the fields that setAuthCallBack and setEventCallBack configure, so callbacks set before
        // or after start reach the SDK.
        return object : QuavivelSDKProvider {
            override fun getAdService() = adService
            override fun getEventService() = eventService
            override fun getHostConfigService() = hostTools
            override fun getLoginService() = loginService
        }
    }

    override fun setAuthCallBack(authCallBack: JoliBoxAuth, onAuthSuccess: () -> Unit) {
        loginService.setChallengeCallback { searchUrl, resolve ->
            val result = authCallBack.requestAuthCallback(searchUrl, resolve)
            // onAuthSuccess fires only when the code is exactly "SUCCESS" and an auth code is
            // present. The Triple is returned to the SDK in every case, including failures.
            if (result.code == "SUCCESS" && !result.authCode.isNullOrBlank()) {
                onAuthSuccess()
            }
            Triple(result.code, result.message, result.authCode)
        }
    }

    override fun setAppConfig(config: AppConfigBridge) {
        ConfigProvider.set(config)
    }

    override fun setAnalyticsTracker(tracker: AnalyticsTracker) {
        QuavivelSdk.setAnalyticsTracker(tracker)
    }

    override fun resume() {
        QuavivelSdk.resume()
    }

    override fun startDrama() {
        QuavivelSdk.startDrama()
    }

    override fun startGame() {
        QuavivelSdk.startGame()
    }

    override fun getSessionInfo(): Any? {
        return SessionStore.getSession()
    }

    private fun dispatchEvent(
        callBack: JoliBoxEventCallback,
        eventName: String,
        eventParams: Map<String, Any?>
    ) {
        callBack.onEvent(eventName, eventParams)
    }

    private fun logLogoutResult(ret: JoliResult) {
        Log.i(logTag, "quavivel logout")
    }
}
