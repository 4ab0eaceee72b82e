/*
 * Builds the version list for the offline-package debug screen in two ways. The suspending fetch
 * asks the repo and replaces the shared versions list only when a non-null list arrives, printing
 * any error instead. The local build reads OfflineDataProvider data for one mode and hands the
 * list to a callback.
 */
package com.briretia.paylater.weboffline

import com.briretia.commonbiz.network.OfflineVersion
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccess
import com.briretia.offlinepackage.OffLineMode
import kotlinx.coroutines.flow.collect

class OfflineDebugViewModel(
    private val repo: OfflineDebugRepo
) {
    /**
     * Cleared and refilled on each successful non-null fetch, so readers see either the old list
     * or the complete new one.
     */
    val versions = mutableListOf<OfflineVersion>()

    /**
     * 获取离线包版本列表
     */
    suspend fun fetchOfflineVersionList() {
        repo.fetchVersions()
            .asFlowResource()
            .onSuccess { versionList ->
                versionList?.let {
                    versions.clear()
                    versions.addAll(it)
                }
            }
            .onError { t, _, _ ->
                t?.printStackTrace()
            }
            .collect()
    }

    /**
     * 根据本地离线数据生成版本列表，下载地址取最新版本地址所在的目录
     */
    fun fetchLocalVersionList(mode: OffLineMode, callback: (List<OfflineVersion>) -> Unit) {
        val offlineData = OfflineDataProvider.dataMap[mode]
        val latestVersionUrl = offlineData?.latestVersionUrl
        // Keeps the directory part of the latest version URL, so with a latest URL ending in
        // "pkg/3.zip" and a local version "2", the built address ends in "pkg/2.zip".
        val urlSplit = latestVersionUrl?.substring(0, latestVersionUrl.lastIndexOf("/"))
        val versionList = offlineData?.versionList?.map {
            OfflineVersion(it, "local", "", "", "$urlSplit/$it.zip", "", false)
        }
        // An unknown mode or a mode with no version list yields an empty list rather than null.
        callback(versionList ?: emptyList())
    }
}
