/*
 * Stand-in for the QuaviVel mini-app SDK's host services (the SDK is not to be had): what the host
 * gives the SDK when it starts it.
 */
package com.quavivel.android.sdk.platform.api

import android.content.Context

interface QuavivelSDKProvider {
    fun getAdService(): AdService
    fun getEventService(): EventService
    fun getHostConfigService(): HostConfigService
    fun getLoginService(): LoginService
}

/** The host's ads shown inside a mini-app. */
interface AdService {
    fun attach(context: Context)
}

/** Told each event the SDK reports. */
interface EventService {
    fun onEvent(eventName: String, params: Map<String, Any?>)
}

/** The host's settings the SDK reads. */
interface HostConfigService {
    fun isDebug(): Boolean
}
