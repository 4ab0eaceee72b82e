/*
 * The AppsFlyer facts of this install that pages and the backend attribute it by.
 */
package com.briretia.paylater.utils

import com.blankj.utilcode.util.Utils
import com.briretia.commonbiz.service.AppsFlyerService
import com.briretia.core.utils.DeviceInfoUtils

object AppsFlyerHelper {
    fun buildDeviceInfo(appsFlyer: AppsFlyerService): Map<String, String> = mapOf(
        "appsflyerId" to appsFlyer.getAppsFlyerId(),
        "advertisingId" to DeviceInfoUtils.getAdvertisingId(),
        "appVersion" to DeviceInfoUtils.getAppVersion(Utils.getApp()),
    )
}
