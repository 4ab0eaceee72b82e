/*
 * Builds string keys of the form timestamp_uuid$&deviceKey and takes them apart. The deviceKey
 * part joins five device-info values.
 */
package com.briretia.log_sdk.utils

import java.util.UUID

/**
 * 设备信息key 构建工具类
 */
object DeviceKeyHelper {

    /**
     * Plain concatenation with no separator; a missing entry contributes the text null.
     */
    fun buildDeviceKey(deviceInfo: Map<String, String>): String {
        return (
            deviceInfo["projectName"] +
                deviceInfo["userId"] +
                deviceInfo["deviceId"] +
                deviceInfo["appVersion"] +
                deviceInfo["nativeVersion"]
            )
    }

    fun generateUniqueId(deviceInfo: Map<String, String>): String {
        return "${System.currentTimeMillis()}_${UUID.randomUUID()}$&${buildDeviceKey(deviceInfo)}"
    }

    /**
     * Splits at the first ampersand. Timestamp and UUID contain none, so this yields the device
     * key, or empty text when no ampersand exists.
     */
    fun stripSeparator(key: String): String {
        return key.substringAfter("&", "")
    }

    /**
     * Returns 0 when the part before the first underscore is not a number.
     */
    fun parseTimestamp(key: String): Long {
        return runCatching { key.substringBefore("_").toLong() }.getOrElse { 0L }
    }
}
