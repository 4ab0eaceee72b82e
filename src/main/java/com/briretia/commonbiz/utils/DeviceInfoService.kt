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
        GlobalScope.launch(Dispatchers.IO) {
            runCatching {
                apiFactory.create(ApiService::class.java).afUploadDeviceInfo(
                    mapOf(
                        "event" to event,
                        "deviceId" to DeviceInfoUtils.getDeviceId(),
                        "deviceModel" to DeviceInfoUtils.getDeviceModel(),
                        "osVersion" to DeviceInfoUtils.getOsVersion(),
                        "appVersion" to DeviceInfoUtils.getAppVersion(Utils.getApp()),
                    )
                )
            }.onFailure { Timber.w(it, "device info not reported") }
        }
    }

    companion object {
        const val registerEvent = "REGISTER"
        const val loginEvent = "LOGIN"
    }
}
