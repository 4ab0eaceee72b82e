package com.briretia.core.utils

import android.content.Context
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils

/** Device and app facts sent with tracked events. */
object DeviceInfoUtils {

    /** The manifest's versionName; "" when the package declares none. */
    fun getAppVersion(context: Context): String =
        AppUtils.getAppVersionName(context.packageName).orEmpty()

    /**
     * The advertising id comes from Google Play services, which this build does not include, so
     * there is none to report: "" (what is sent when the id cannot be read).
     */
    fun getAdvertisingId(): String = ""

    fun getDeviceId(): String = DeviceUtils.getUniqueDeviceId()

    fun getDeviceModel(): String = DeviceUtils.getModel()

    fun getOsVersion(): String = DeviceUtils.getSDKVersionName()
}
