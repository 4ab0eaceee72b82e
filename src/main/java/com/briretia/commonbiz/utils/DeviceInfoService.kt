package com.briretia.commonbiz.utils

import com.blankj.utilcode.util.Utils
import com.briretia.commonbiz.network.ApiService
import com.briretia.core.network.ApiFactory
import com.briretia.core.utils.DeviceInfoUtils
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

/** Tells the backend which device a user signed up or signed in on. */
class DeviceInfoService(private val apiFactory: ApiFactory) {

    /** Sent in the background; a failure is only logged. */
    @OptIn(DelicateCoroutinesApi::class)
    fun reportDeviceInfo(event: String) {
        GlobalScope.launch(Dispatchers.IO) { upload(mapOf("event" to event)) }
    }

    /** Reports the device facts for a page's [scene] (and its [operationId]), then calls [done]. */
    suspend fun uploadDeviceInfo(scene: String, operationId: String?, done: () -> Unit) {
        upload(mapOf("event" to scene, "operationId" to operationId.orEmpty()))
        done()
    }

    private suspend fun upload(event: Map<String, String>) {
        runCatching {
            apiFactory.create(ApiService::class.java).afUploadDeviceInfo(
                event + mapOf(
                    "deviceId" to DeviceInfoUtils.getDeviceId(),
                    "deviceModel" to DeviceInfoUtils.getDeviceModel(),
                    "osVersion" to DeviceInfoUtils.getOsVersion(),
                    "appVersion" to DeviceInfoUtils.getAppVersion(Utils.getApp()),
                )
            )
        }.onFailure { Timber.w(it, "device info not reported") }
    }

    /** Reports the device facts collected for [type] (see [getSmsCollectType]). */
    fun collectDeviceInfo(type: String) = reportDeviceInfo(type)

    companion object {
        fun getSmsCollectType(): String = "SMS_COLLECT"

        const val registerEvent = "REGISTER"
        const val loginEvent = "LOGIN"
    }
}
