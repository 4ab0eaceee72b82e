package com.briretia.quavivel.service

import com.quavivel.android.sdk.platform.api.HostConfigService

/** The app's settings as the mini-app SDK reads them: whether this is a debug build. */
class HostConfigImpl(private val isDebug: Boolean) : HostConfigService {
    override fun isDebug(): Boolean = isDebug
}
