/*
 * Records offline-package log events. reportEvent merges the caller's fields with the resource
 * type, the version record that updateVersion keeps for that type, and whether the new offline SDK
 * is enabled. It then writes the result as one log line under the WebOfflineSDK tag. Version
 * records live in a single process-wide map that updateVersion fills one field at a time.
 */
package com.briretia.paylater.weboffline

import com.briretia.log_sdk.LogSdk
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import di.EntryPointLookup
import provider.OfflineSdkProvider

internal object OfflineTracker {

    /**
     * Any failure to reach the SDK config counts as disabled, so logging never throws because of
     * it.
     */
    private fun isNewSdkEnabled(): Boolean {
        return try {
            val sdk = EntryPointLookup.get(
                Utils.getApp(),
                OfflineSdkProvider::class.java,
            )
            sdk.offlineConfig().isNewOfflineEnabled()
        } catch (err: Throwable) {
            false
        }
    }

    fun reportEvent(type: String, extraMap: Map<String, Any?>) {
        // The fixed keys sit on the right of `+`, so they replace caller keys with the same name.
        // A caller's "version" entry is overwritten by resourceVersions[type], which is null for a
        // type never passed to updateVersion.
        val map = extraMap + mapOf(
            "resourceType" to type,
            "version" to resourceVersions[type],
            "isNewSdk" to isNewSdkEnabled().toString()
        )
        LogSdk.log(
            "WebOfflineSDK",
            GsonUtils.toJson(map).replace("\"", "")
        )
    }

    private val resourceVersions = mutableMapOf<String, OfflineResourceVersion>()

    fun updateVersion(
        offlineType: String,
        builtIn: String? = null,
        local: String? = null,
        remote: String? = null
    ) {
        // Null arguments leave the stored fields unchanged, so a call that passes only remote
        // keeps the earlier builtIn and local values.
        val version = resourceVersions.getOrPut(offlineType) { OfflineResourceVersion() }
        builtIn?.let { version.buildIn = it }
        local?.let { version.local = it }
        remote?.let { version.remote = it }
    }
}
