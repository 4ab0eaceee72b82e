package com.briretia.paylater.quavivel

import com.briretia.core.bridge.AppConfigBridge
import com.briretia.core.bridge.BridgeManager

/**
 * The mini-app SDK's keys, from the app config set through [IQuavivelService.setAppConfig] (the
 * app's own config until then): the app key is the app id. The app config carries no SDK secret.
 */
object ConfigProvider {
    class Keys(val appKey: String, val appSecret: String?)

    @Volatile
    private var config: AppConfigBridge? = null

    fun set(config: AppConfigBridge) {
        this.config = config
    }

    fun get(): Keys = Keys((config ?: BridgeManager.getInstance().getAppConfig()).getAppId(), null)
}
