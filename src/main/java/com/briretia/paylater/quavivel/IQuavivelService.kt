package com.briretia.paylater.quavivel

import android.content.Context
import auth.JoliBoxAuth
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.AppConfigBridge
import events.JoliBoxEventCallback
import java.util.Locale

/**
 * The mini-app (QuaviVel) SDK as the app uses it: set-up (config, sign-in, events, analytics), start,
 * the drama and game mini-apps, and the SDK's session. Optional: a build without it injects none.
 */
interface IQuavivelService {
    fun setAppConfig(config: AppConfigBridge)
    fun setAuthCallBack(authCallBack: JoliBoxAuth, onAuthSuccess: () -> Unit)
    fun setEventCallBack(eventCallBack: JoliBoxEventCallback)
    fun setAnalyticsTracker(tracker: AnalyticsTracker)
    fun initSdk(context: Context)
    fun startService(context: Context, isDebug: Boolean)
    fun resume()
    fun startDrama()
    fun startGame()
    fun stopSdk()
    fun logout()
    fun clearLogin()
    fun setLanguage(locale: Locale)
    fun setDeviceId(deviceId: String)
    fun handleOverloadUrl(context: Context, fromId: String?, overloadUrl: String): Boolean
    fun getSessionInfo(): Any?
}
