package com.briretia.paylater.weboffline

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.OfflineDiversion
import com.briretia.core.network.ApiFactory
import com.briretia.core.utils.AppEnv
import com.briretia.offlinepackage.OfflineListener
import com.briretia.offlinepackage.OfflineStateListener
import com.briretia.offlinepackage.work.OfflineTask
import com.briretia.offlinepackage.work.OfflineWorkBuilder

/**
 * Keeps every offline package kind up to date with the app's backend: the engine asks the
 * backend's offline/diversion endpoint, for the signed-in user (WebOfflineRemoteHandler), which
 * version of each kind to use and fetches the newer ones. The endpoint's address is the one the app's [ApiService] resolves, so it follows the
 * app's host setting.
 */
class WebOfflineTask(private val apiFactory: ApiFactory = ApiFactory(AppEnv.getBaseUrl())) : OfflineTask() {

    private val builder: OfflineWorkBuilder by lazy {
        // Building the call (without running it) resolves the endpoint against the base URL.
        val url = apiFactory.create(ApiService::class.java)
            .requestOfflineDiversion(OfflineDiversion())
            .request().url.toString()
        OfflineWorkBuilder(url).addModes(*ModeConfig.all.toTypedArray())
            .setRemoteHandler(WebOfflineRemoteHandler())
    }

    override fun builder(): OfflineWorkBuilder = builder

    override val listener: OfflineListener = WebOfflineCacheListener()

    override val stateListener: OfflineStateListener = OfflineEventReporter
}
