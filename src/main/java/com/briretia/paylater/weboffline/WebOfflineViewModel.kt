/*
 * Keeps four kinds of offline web bundles (h5, config, contract, common) installed and current
 * under the app's files directory. checkAssetsZip unpacks the zip shipped in the app's assets when
 * nothing is installed or the bundled version is newer, and records the version and path in
 * CommonCache. checkUpdate then fetches remote details, and updateAllResources decides per type
 * whether to skip, download a full zip or apply a diff patch, queuing download, patch and unzip
 * works in WorkerManager under the type's key. Every step reads the mutable OfflineTypeConfig
 * objects, so loadResourceConfigs must run first. onMergeError retries failed patch unzips as full
 * downloads.
 */
package com.briretia.paylater.weboffline

import callback.UpdateCallback
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.commonbiz.network.OfflineResourceDetails
import com.briretia.commonbiz.network.WebResource
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.exception.OfflineException
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.AppConfig
import com.briretia.paylater.work.WorkData
import com.briretia.paylater.work.WorkRequest
import com.briretia.paylater.work.WorkerExecuteStrategy
import com.briretia.paylater.work.WorkerManager
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.Utils
import com.blankj.utilcode.util.ZipUtils
import crash.CrashReporterEntryPoint
import di.EntryPointLookup
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import com.tencent.mmkv.MMKV
import proto.ActionOuterClass
import timber.log.Timber

/**
 * Takes the repo that supplies remote resource details. The fields below live for the instance's
 * lifetime and are shared by the check flow, ignorePatch and onMergeError.
 */
class WebOfflineViewModel(private val repo: WebOfflineRepo) {

    /**
     * One config per bundle kind. The type string of each config is the key for WorkerManager
     * queues, tracker events and the CommonCache fields chosen in unzipAssetZip. dirName and
     * lastVersion are filled in by loadResourceConfigs.
     */
    private val h5Type = OfflineTypeConfig(
        "h5",
        "WebResource",
        "web_unzip_work_tag",
        "web_complete",
    )
    private val configType = OfflineTypeConfig(
        "config",
        "LanResource",
        "lan_unzip_work_tag",
        "lan_complete"
    )
    private val contractType = OfflineTypeConfig(
        "contract",
        "ContractResource",
        "contract_unzip_work_tag",
        "contract_complete"
    )

    private val commonType = OfflineTypeConfig(
        "common",
        "CommResource",
        "common_unzip_work_tag",
        "contract_complete"
    )

    /**
     * The last non-null answer from checkUpdate. updateAllResources reads it, and ignorePatch
     * changes its useIncrementalUpdate flags in place before running updateAllResources again.
     */
    private var webResource: WebResource? = null

    /**
     * Set by checkDiffAndUpdate and not cleared anywhere in this class. While it is true,
     * addUpdateWorks enqueues a patch work for patch calls only; full-package calls get none.
     */
    private var patchPending = false
    /**
     * Counts the types that onMergeError switched to a full download. Nothing in this class resets
     * it, so once it reaches 2, onMergeError does nothing more for this instance.
     */
    private var mergeErrorCount = 0
    private var beforeUpdateCallback: (() -> Unit)? = null

    companion object {}

    /**
     * Runs on the caller's coroutine and installs only bundled contract, h5 and common packages.
     * It does not check config and makes no remote request, and any exception reaches the caller.
     */
    suspend fun checkWhenSplash() {
        loadResourceConfigs()
        checkAssetsZip(contractType)
        checkAssetsZip(h5Type)
        checkAssetsZip(commonType)
    }

    /**
     * Fire-and-forget on GlobalScope with the offline coroutine context. Bundled packages are
     * checked in the order h5, config, contract, common, and then the remote check runs. If any
     * step throws, the catch reloads the configs and still runs checkUpdate before logging and
     * reporting. Anything thrown inside the catch is not handled here.
     */
    fun check() {
        GlobalScope.launch(CommonCache.instance.offlineCoroutineContext) {
            try {
                loadResourceConfigs()
                checkAssetsZip(h5Type)
                checkAssetsZip(configType)
                checkAssetsZip(contractType)
                checkAssetsZip(commonType)
                checkUpdate()
            } catch (throwable: Throwable) {
                // 出错后仍然尝试请求远程更新
                loadResourceConfigs()
                checkUpdate()
                throwable.printStackTrace()
                Timber.e(throwable.message)

                AnalyticsTracker.logAction(
                    ActionOuterClass.Action.ATOME_APP_DEBUG,
                    params = mapOf(
                        "type" to "offline_event_update_error",
                        "typeError" to "check",
                        "errorMsg" to throwable.message
                    )
                )
                val applicationContext = Utils.getApp().applicationContext
                EntryPointLookup.get(applicationContext, CrashReporterEntryPoint::class.java).crashReporter()
                    .reportException(
                        OfflineException(
                            throwable.message,
                            throwable,
                            mapOf(
                                "extra" to mapOf(
                                    "errorType" to "check update api"
                                )
                            )
                        )
                    )
            }
        }
    }

    /**
     * Returns false when the assets folder is empty or nothing was installed yet, and true when
     * version dirs already existed, whether or not it unpacked anything. Only the first entry of
     * the asset listing is used. For example, ["1.2.0.zip"] gives version "1.2.0".
     */
    private suspend fun checkAssetsZip(config: OfflineTypeConfig): Boolean {
        Timber.tag("WebOfflineViewModel").d("assetsZipPath = ${config.assetsPath}")
        val assets = Utils.getApp().assets.list(config.assetsPath)
        val assetsLength = assets?.size ?: 0
        var assetsFileName = ""
        if (assetsLength > 0) {
            assetsFileName = assets?.get(0) ?: ""
        }
        Timber.tag("WebOfflineViewModel").d("assetsFileName = $assetsFileName")
        if (assetsFileName.isEmpty()) {
            return false
        }
        var bResult = true
        Timber.tag("WebOfflineViewModel").d("versionCompare, assetsFileName = $assetsFileName")

        //------找到需要更新的版本号-----
        val file = File(getFilesSubDir(config.dirName))
        // Names of the version dirs under filesDir/<dirName>. Null or empty means no package has
        // been installed for this type.
        val lastVersionList = file.list()
        if (lastVersionList.isNullOrEmpty()) {
            //第一次安装
            unzipAssetZip(config, assetsFileName)
            bResult = false
        } else {
            //删除其他版本的目录
            if (lastVersionList.size > 1) {
                // Deletes every entry whose name differs from lastVersion, which also covers
                // "<version>_temp" dirs used by pending works. For example, [1.0.0, 1.1.0] with
                // lastVersion 1.1.0 removes 1.0.0. getOrCreateDir returns the existing path here.
                lastVersionList.forEach {
                    if (config.lastVersion != it) {
                        val filePath = getOrCreateDir(config.dirName, it)
                        FileUtils.delete(filePath)
                        // A second removal, done only if the directory still exists after
                        // FileUtils.delete.
                        File(filePath).apply {
                            if (exists())
                                delete()
                        }
                    }
                }
            }
            //比较新旧版本
            Timber.tag("WebOfflineViewModel")
                .d("versionCompare: bug--assetsFileName = $assetsFileName, ${assetsFileName.lastIndexOf(".")}")
            // Strips the extension, so "1.3.0.zip" becomes "1.3.0". A name without a dot makes
            // substring throw, and that exception reaches the caller.
            val newVersion = assetsFileName.substring(0, assetsFileName.lastIndexOf("."))
            val oldVersion = config.lastVersion
            OfflineTracker.updateVersion(config.type, newVersion, oldVersion)
            Timber.tag("WebOfflineViewModel").d("versionCompare:zip old = $oldVersion, new = $newVersion")
            // Unpacks only when isNewerVersion reports the bundled version as newer. bResult stays
            // true either way.
            if (WebOfflineVersion.isNewerVersion(newVersion, oldVersion)) {
                Timber.tag("WebOfflineViewModel").d("versionCompare:unzip: assetsFileName = $assetsFileName")
                unzipAssetZip(config, assetsFileName)
            }
        }
        return bResult
    }

    /**
     * A try that catches every Throwable, so a bad bundled package never
     * propagates to checkAssetsZip. copyAssetToSd reports and swallows its own errors, so the
     * CommonCache update below still runs unless moveUnzippedFiles throws.
     */
    private fun unzipAssetZip(config: OfflineTypeConfig, fileNameByZip: String?) { try {
        // A null or empty name does nothing. On success the file first goes to
        // filesDir/<dirName>/<version>/<name>.zip and is then extracted into that same directory.
        if (!fileNameByZip.isNullOrEmpty()) {
            //复制压缩包
            val versionName = fileNameByZip.substring(0, fileNameByZip.lastIndexOf("."))
            // Records the bundled version against the version CommonCache held before this
            // install.
            OfflineTracker.updateVersion(
                config.type,
                versionName,
                CommonCache.instance.versionOf(config.type)
            )
            val unzipStartTime = System.currentTimeMillis()
            // The copy must finish before extraction because moveUnzippedFiles reads the copied
            // zip. This is also the path getZipFilePath later checks when deciding whether a patch
            // can be applied.
            copyAssetToSd(config, fileNameByZip)
            moveUnzippedFiles(config.dirName, fileNameByZip)
            val unzipDuration = System.currentTimeMillis() - unzipStartTime
            // h5 and contract point at the dist subfolder and config and common at the version
            // dir, the same split getDistDirPath uses. For example, h5 1.2.0 in a release build
            // gives filesDir/web_release/1.2.0/dist. Any other type updates nothing.
            when (config.type) {
                "h5" -> {
                    CommonCache.instance.h5Version = versionName
                    CommonCache.instance.h5Path = "${getDirPathWithSeparator(config.dirName, versionName)}dist"
                }

                "config" -> {
                    CommonCache.instance.configVersion = versionName
                    CommonCache.instance.configPath = getDirPathWithSeparator(config.dirName, versionName)
                }

                "contract" -> {
                    CommonCache.instance.contractVersion = versionName
                    CommonCache.instance.contractPath =
                        "${getDirPathWithSeparator(config.dirName, versionName)}dist"
                }

                "common" -> {
                    CommonCache.instance.commonVersion = versionName
                    CommonCache.instance.commonPath = getDirPathWithSeparator(config.dirName, versionName)
                }
            }
            OfflineTracker.updateVersion(config.type, local = versionName)
            OfflineTracker.reportEvent(
                type = config.type,
                mapOf(
                    "scene" to "buildIn",
                    "action" to "unzip",
                    "duration" to unzipDuration.toString(),
                    "code" to "SUCCESS"
                )
            )
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        Timber.e(e)
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.ATOME_APP_DEBUG,
            params = mapOf(
                "type" to "offline_update_error",
                "typeError" to "loadZipFromAssets",
                "errorMsg" to e.message
            )
        )
        OfflineTracker.reportEvent(
            type = config.type,
            mapOf(
                "scene" to "buildIn",
                "action" to "unzip",
                "message" to "${e.message}",
                "code" to "ERROR"
            )
        )
    } }

    /**
     * In debug builds, the "mmkvOfflineCheckUpdateEnable" flag in the "_debug_info" MMKV store can
     * turn the request off. It defaults to true, so the request runs unless the flag is cleared.
     */
    private suspend fun checkUpdate() {
        if (AppConfig.isDebug && !MMKV.mmkvWithID("_debug_info")
                .getBoolean("mmkvOfflineCheckUpdateEnable", true)
        ) {
            return
        }
        // collect() consumes the resource flow, so the success and error handlers run inside this
        // suspend call. Errors are only printed.
        repo.getWebResource()
            .asFlowResource()
            .onSuccess {
                // A null payload leaves webResource unchanged and starts no update.
                it?.let { data ->
                    webResource = data
                    if (data.common != null) {
                        OfflineDataProvider.cdnPrePathMap
                            .put(ModeConfig.Comm.key, data.common.cdnPrePath)
                    }

                    // The common CDN prefix is registered before the updates so it is already in
                    // the map when works for the common type run.
                    updateAllResources()
                }
            }.onError { error: Throwable?, _, _ ->
                error?.printStackTrace()
            }.collect()
    }

    /**
     * Each type runs in its own try, so a failure in one does not stop the rest. Types run in the
     * order h5, config, contract, common. A type whose WorkerManager state is "working" is skipped
     * so that works are not queued twice. Errors go to both the crash reporter and the tracker.
     */
    private suspend fun updateAllResources() {
        val resource = webResource
        val configData = resource?.config
        val resourceH5 = resource?.h5
        val resourceContract = resource?.contract
        if (resourceH5 != null) {
            try {
                var resourceH5V = resourceH5
                // Only staging and debug build types honor the "offlineZipVersion" override stored
                // in the "_debug_info" MMKV store.
                if (AppConfig.buildType == "staging" || AppConfig.buildType == "debug") {
                    val debugInfoMmkv = MMKV.mmkvWithID("_debug_info")
                    val mockVersion = debugInfoMmkv.decodeString("offlineZipVersion")
                    if (!mockVersion.isNullOrEmpty()) {
                        // A non-empty override replaces the server's h5 details with an entry for
                        // that version, whose URL is built from the app config's country code.
                        resourceH5V = OfflineResourceDetails(
                            false,
                            mockVersion,
                            "https://offline-config.example/Android/staging/${BridgeManager.getInstance().getAppConfig().getCountryCode()}/h5/zip-folder/$mockVersion.zip",
                            "mock-hash",
                            null,
                            null
                        )
                    }

                }

                if (WorkerManager.instance.workState(h5Type.type) != "working") {
                    startResourceUpdate(h5Type, resourceH5V)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                reportUpdateError(e.message ?: "parse h5 data failed", "unknown", "h5")
                OfflineTracker.reportEvent(
                    type = "h5",
                    mapOf(
                        "scene" to "requestVersion",
                        "message" to "${e.message}",
                        "code" to "ERROR"
                    )
                )
            }
        }
        try {
            if (configData != null && WorkerManager.instance
                    .workState(configType.type) != "working"
            ) {
                startResourceUpdate(configType, configData)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            reportUpdateError(e.message ?: "parse config data failed", "unknown", "config")

            OfflineTracker.reportEvent(
                type = "config",
                mapOf(
                    "scene" to "requestVersion",
                    "message" to "${e.message}",
                    "code" to "ERROR"
                )
            )
        }
        try {
            if (resourceContract != null && WorkerManager.instance
                    .workState(contractType.type) != "working"
            ) {
                startResourceUpdate(contractType, resourceContract)
            }
        } catch (e: Throwable) {
            Timber.e(e)

            reportUpdateError(e.message ?: "parse config data failed", "unknown", "contract")

            OfflineTracker.reportEvent(
                type = "contract",
                mapOf(
                    "scene" to "requestVersion",
                    "message" to "${e.message}",
                    "code" to "ERROR"
                )
            )
        }
        try {
            val resourceCommon = webResource?.common
            if (resourceCommon != null && WorkerManager.instance
                    .workState(commonType.type) != "working"
            ) {
                startResourceUpdate(commonType, resourceCommon)
            }
        } catch (e: Throwable) {
            Timber.e(e)

            reportUpdateError(e.message ?: "parse config data failed", "unknown", "common")
            OfflineTracker.reportEvent(
                type = "common",
                mapOf(
                    "scene" to "requestVersion",
                    "message" to "${e.message}",
                    "code" to "ERROR"
                )
            )
        }
    }

    /**
     * Returns false, and queues nothing, only when the remote version is not newer and the
     * installed dist folder exists and is not empty. A same-version package with missing files is
     * therefore downloaded again. For example, last 1.2.0, latest 1.2.0 and an empty dist folder
     * still queue works.
     */
    private fun startResourceUpdate(
        config: OfflineTypeConfig,
        resourceDetails: OfflineResourceDetails
    ): Boolean {
        OfflineTracker.updateVersion(
            config.type,
            local = config.lastVersion,
            remote = resourceDetails.latestVersion
        )
        val lastVersion = config.lastVersion
        val latestVersion = resourceDetails.latestVersion
        // The version pair is passed on as "last-latest", for example "1.2.0-1.3.0", which must
        // match a diffList entry exactly for a patch to be used.
        val isNewVersion = WebOfflineVersion.isNewerVersion(latestVersion, lastVersion)

        // 版本未变化且本地资源已存在时无需更新
        if (!isNewVersion) {
            // getDistDirPath creates the version dir if it is missing, so this check can leave an
            // empty directory behind.
            val distFolder = File(
                getDistDirPath(
                    config.type, config.dirName, config.lastVersion
                )
            )
            if (distFolder.exists() && !distFolder.list().isNullOrEmpty()) {
                return false
            }
        }

        // A patch needs the previous full zip at filesDir/<dirName>/<last>/<last>.zip. Without
        // that zip, the update is full even when the server allows incremental.
        val downZipFilePath = getZipFilePath(config.dirName, lastVersion)
        val useIncrementalUpdate = File(downZipFilePath).exists() &&
                resourceDetails.useIncrementalUpdate

        checkDiffAndUpdate(
            config,
            resourceDetails,
            useIncrementalUpdate,
            lastVersion + "-" + latestVersion
        )
        return true
    }

    /**
     * Looks only at callbacks in the "failure" state whose output has UNZIP_FAILED set. Each one
     * disables incremental updates for its type and starts a new update run. The limit is checked
     * only on entry, so one call with three matching types can raise the count to 3.
     */
    fun onMergeError(callbacks: Map<String, UpdateCallback>) {
        //一旦出错就下载全量包
        //解压失败的话,下载全量包
        Timber.d("mergeError-updateCallback = $callbacks")
        if (mergeErrorCount >= 2) {
            return
        }
        callbacks.forEach { (offlineType, updateCallback) ->
            if (updateCallback.state == "failure") {
                Timber.d("mergeError-updateCallback")
                if (updateCallback.outputData.getBoolean("UNZIP_FAILED", false)) {
                    Timber.d("mergeError-updateCallback: $offlineType, download whole zip")
                    ignorePatch(offlineType)
                    mergeErrorCount++
                }
            }
        }
    }

    /**
     * Does nothing when no remote answer was ever stored. An unknown type changes no flag but
     * still starts a full updateAllResources pass, and each call launches its own pass.
     */
    private fun ignorePatch(offlineType: String) {
        webResource?.let {
            when (offlineType) {
                "h5" -> it.h5?.useIncrementalUpdate = false
                "config" -> it.config?.useIncrementalUpdate = false
                "contract" -> it.contract?.useIncrementalUpdate = false
                "common" -> it.common?.useIncrementalUpdate = false
            }
            GlobalScope.launch(CommonCache.instance.offlineCoroutineContext) {
                updateAllResources()
            }
        }
    }

    /**
     * Has three outcomes: a full package when incremental is off, a patch when a diffList entry
     * matches lastAndLatest, and a full package when no entry matches.
     */
    private fun checkDiffAndUpdate(
        config: OfflineTypeConfig,
        resourceDetails: OfflineResourceDetails,
        useIncrementalUpdate: Boolean,
        lastAndLatest: String
    ) {
        if (!useIncrementalUpdate) {
            addUpdateWorks(
                config,
                true,
                resourceDetails,
                resourceDetails.latestVersionUrl,
                false,
                resourceDetails.latestVersionHash
            )
            OfflineTracker.reportEvent(
                type = config.type,
                mapOf(
                    "scene" to "requestVersion",
                    "message" to "need update",
                    "code" to "SUCCESS",
                    "updateType" to "Full"
                )
            )
            reportUpdateEvent(config.lastVersion, resourceDetails.latestVersion, false, config.type)
        } else {
            // A null diffList counts as empty, which leads to the full-package path below.
            val diffVersionList = resourceDetails.diffList ?: ArrayList()
            for (diffVersion in diffVersionList) {
                if (diffVersion.diffVersion == lastAndLatest) {
                    val lastVersion = config.lastVersion
                    val latestVersion = resourceDetails.latestVersion
                    val latestVersionUrl = diffVersion.value
                    val latestVersionHash = diffVersion.hash
                    val downZipDirPath = getTempDirPath(config.dirName, latestVersion) + File.separator
                    // The patch file is named after the last URL segment inside the latest version's
                    // temp directory. For example ".../p.zip" gives filesDir/web_release/1.3.0_temp/p.zip.
                    val filePath =
                        downZipDirPath + latestVersionUrl.substring(latestVersionUrl.lastIndexOf("/") + 1)
                    // Skips the download when the patch file is already in the temp dir and its
                    // MD5 matches the server hash, ignoring case. The patch and unzip works are
                    // still queued, and the update is reported as "Unnecessary".
                    var needDownload = false
                    val downPatchFile = File(filePath)
                    if (downPatchFile.exists()) {
                        val downPatchFileMd5 = FileUtils.getFileMD5ToString(downPatchFile)
                        if (downPatchFileMd5.lowercase() != latestVersionHash.lowercase()) {
                            needDownload = true
                        }
                    } else {
                        needDownload = true
                    }
                    patchPending = true
                    addUpdateWorks(
                        config,
                        needDownload,
                        resourceDetails,
                        latestVersionUrl, true,
                        latestVersionHash
                    )
                    reportUpdateEvent(lastVersion, latestVersion, true, config.type)
                    OfflineTracker.reportEvent(
                        type = config.type,
                        mapOf(
                            "scene" to "requestVersion",
                            "message" to "need update",
                            "code" to "SUCCESS",
                            "updateType" to if (needDownload) "Patch" else "Unnecessary"
                        )
                    )
                    // Only the first matching diff entry is used.
                    return
                }
            }
            //没有匹配到diff
            addUpdateWorks(
                config,
                true,
                resourceDetails,
                resourceDetails.latestVersionUrl,
                false,
                resourceDetails.latestVersionHash
            )
            // Reached only when incremental was allowed but no diff entry matched the version
            // pair.
            OfflineTracker.reportEvent(
                type = config.type,
                mapOf(
                    "scene" to "requestVersion",
                    "message" to "need update",
                    "code" to "SUCCESS",
                    "updateType" to "Full"
                )
            )
            reportUpdateEvent(
                config.lastVersion,
                resourceDetails.latestVersion,
                false,
                config.type
            )
        }
    }

    /**
     * Must run before checkAssetsZip or checkUpdate, because paths and version comparisons read
     * these fields. lastVersion comes from CommonCache, which unzipAssetZip updates.
     */
    private fun loadResourceConfigs() {
        h5Type.lastVersion = CommonCache.instance.h5Version
        configType.lastVersion = CommonCache.instance.configVersion
        contractType.lastVersion = CommonCache.instance.contractVersion
        commonType.lastVersion = CommonCache.instance.commonVersion

        // For example, the h5 type uses "web_staging" in debug builds and "web_release" otherwise.
        h5Type.dirName = withBuildSuffix("web")
        configType.dirName = withBuildSuffix("lan")
        contractType.dirName = withBuildSuffix("contract")
        commonType.dirName = withBuildSuffix("comm")
    }

    private fun withBuildSuffix(prefix: String): String {
        return if (AppConfig.isDebug) "${prefix}_staging" else "${prefix}_release"
    }

    /**
     * mkdir creates only the last level under filesDir. The path is returned whether or not
     * creation succeeded.
     */
    private fun getFilesSubDir(subDirName: String): String {
        val dirPath = "${Utils.getApp().applicationContext.filesDir.path}${File.separator}$subDirName"
        val file = File(dirPath)
        if (!file.exists()) {
            file.mkdir()
        }
        return dirPath
    }

    /**
     * For example, ("web_release", "1.3.0") gives filesDir/web_release/1.3.0_temp. Only the parent
     * dir is created here, not the temp dir itself.
     */
    private fun getTempDirPath(type: String, latestVersion: String): String {
        return getFilesSubDir(type) + File.separator + latestVersion + "_temp"
    }

    /**
     * For example, ("web_release", "1.2.0") gives filesDir/web_release/1.2.0/1.2.0.zip, which
     * creates the version dir as a side effect.
     */
    private fun getZipFilePath(type: String, lastVersion: String): String {
        return getDirPathWithSeparator(type, lastVersion) + lastVersion + ".zip"
    }

    /**
     * For example, filesDir/web_release/1.3.0_temp/1.3.0.zip. It is the output of the patch work
     * and the input of the unzip work.
     */
    private fun getTempZipPath(type: String, latestVersion: String): String {
        return getTempDirPath(type, latestVersion) + "/" + latestVersion + ".zip"
    }

    /**
     * config and common keep their files directly in the version dir, while the other types use a
     * dist/ subfolder.
     */
    private fun getDistDirPath(
        type: String, typeFolder: String, versionFolder: String
    ): String {
        return getDirPathWithSeparator(
            typeFolder, versionFolder
        ) + if (type != "config" && type != "common") "dist/" else ""
    }

    private fun getDirPathWithSeparator(type: String, version: String): String {
        return getOrCreateDir(type, version) + File.separator
    }

    /**
     * Creates the version dir if it is missing, so every path helper built on it has that side
     * effect.
     */
    private fun getOrCreateDir(type: String, version: String): String {
        val versionDir = getFilesSubDir(type) + File.separator + version
        val file = File(versionDir)
        if (!file.exists()) {
            file.mkdir()
        }
        return versionDir
    }

    /**
     * Queues up to three works for the type in this order: download (when needed), patch (for
     * patch calls only), then the unzip work, which is always queued. It then starts the type's
     * queue with EXECUTE_CURRENT_ONLY. Any exception is reported with addWorks=error and not
     * rethrown.
     */
    private fun addUpdateWorks(
        config: OfflineTypeConfig,
        needDownload: Boolean,
        resourceDetails: OfflineResourceDetails,
        filePath: String,
        isPatch: Boolean,
        md5: String?
    ) = try {
        if (needDownload) {
            // Invoked only when a download will be queued.
            beforeUpdateCallback?.invoke()
        }
        val latestVersion = resourceDetails.latestVersion
        if (needDownload) {
            enqueueDownloadWork(config, filePath, latestVersion, isPatch, md5)
        }
        if (patchPending && isPatch) {
            enqueuePatchWork(config, resourceDetails, filePath, isPatch)
        }
        // The unzip work reads the latest zip from the temp dir. isPatch is passed through as
        // key_is_patch.
        enqueueMergeWork(config, getTempZipPath(config.dirName, latestVersion), latestVersion, isPatch)
        WorkerManager.instance.execute(config.type, WorkerExecuteStrategy.EXECUTE_CURRENT_ONLY)
    } catch (e: Throwable) {
        reportUpdateError(
            e.message ?: "add works error",
            offlineType = config.type,
            extInfoMap = mapOf("addWorks" to "error")
        )
        e.printStackTrace()
        Timber.e(e)
    }

    private fun enqueueWork(offlineType: String, workRequest: WorkRequest) {
        WorkerManager.instance.enqueue(offlineType, workRequest)
    }

    /**
     * Builds an UnzipWorker request. Both the unzip target and the temp-path key point to the
     * latest version's temp dir, and the type's completion action is sent as "complete".
     */
    private fun enqueueMergeWork(
        config: OfflineTypeConfig,
        lastZipFilePath: String,
        latestVersion: String,
        bCompleteReport: Boolean
    ) {
        val unzipTempDirPath = getTempDirPath(config.dirName, latestVersion)
        val mergeWorkBuilder = UnzipWorker.Builder()
        val mergeWorkRequest = mergeWorkBuilder
            .setInputData(
                WorkData.Builder()
                    .put("key_latest_zip_file_path", lastZipFilePath)
                    .put("key_file_unzip_path", unzipTempDirPath)
                    .put("key_latest_version", latestVersion)
                    .put("complete", config.completeAction)
                    .put("offline_type", config.type)
                    .put("key_file_path_temp", getTempDirPath(config.dirName, latestVersion))
                    .put("key_is_patch", bCompleteReport)
                    .build()
            )
            .withDefaults().build()
        enqueueWork(config.type, mergeWorkRequest)
    }


    /**
     * Builds a MergeWorker request that combines the previous full zip with the downloaded patch
     * into the latest zip in the temp dir. filePath is the patch URL, not a local path.
     */
    private fun enqueuePatchWork(
        config: OfflineTypeConfig,
        resourceDetails: OfflineResourceDetails,
        filePath: String,
        bCompleteReport: Boolean
    ) {
        val lastZipFilePath = getZipFilePath(config.dirName, config.lastVersion)
        val latestZipFilePath = getTempZipPath(
            config.dirName, resourceDetails.latestVersion
        )
        val latestVersion = resourceDetails.latestVersion
        // The local file name is the last URL segment, the same name checkDiffAndUpdate checked,
        // so an already verified patch is reused.
        val downPatchFilePath = getTempDirPath(config.dirName, latestVersion) + File.separator +
                filePath.substring(filePath.lastIndexOf("/") + 1)
        val mergeWorkBuilder = MergeWorker.Builder()
        val mergeWorkRequest = mergeWorkBuilder
            .setInputData(
                WorkData.Builder()
                    .put("key_last_zip_file_path", lastZipFilePath)
                    .put("key_latest_zip_file_path", latestZipFilePath)
                    .put("key_patch_file_path", downPatchFilePath)
                    .put("offline_type", config.type)
                    .put("key_file_path_temp", getTempDirPath(config.dirName, latestVersion))
                    .put("key_is_patch", bCompleteReport)
                    .build()
            )
            .withDefaults().build()
        enqueueWork(config.type, mergeWorkRequest)
    }

    /**
     * Builds a DownloadWorker request with a one-second delay. A null hash is sent as an empty
     * string. For full packages, the URL is the latest version's zip URL, and for patches it is
     * the diff URL.
     */
    private fun enqueueDownloadWork(
        config: OfflineTypeConfig,
        latestVersionUrl: String,
        latestVersion: String,
        bCompleteReport: Boolean,
        md5: String?
    ) {
        val downloadWorkBuilder = DownloadWorker.Builder()
        val downLoadRequest = downloadWorkBuilder
            .setInputData(
                WorkData.Builder()
                    .put("key_down_load_url", latestVersionUrl)
                    .put("key_latest_version", latestVersion)
                    .put("key_last_version", config.lastVersion)
                    .put("key_file_path_temp", getTempDirPath(config.dirName, latestVersion))
                    .put("key_file_md5", md5 ?: "")
                    .put("offline_type", config.type)
                    .put("key_is_patch", bCompleteReport)
                    .build()
            )
            .withDefaults()
            .setDelayMillis(1000L)
            .build()
        enqueueWork(config.type, downLoadRequest)
    }


    /**
     * Logs an analytics action whose type is built from the bundle kind, for example
     * "offline_h5_event_update".
     */
    private fun reportUpdateEvent(
        oldVersion: String,
        newVersion: String,
        isPatch: Boolean,
        offlineType: String,
    ) {
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.ATOME_APP_DEBUG,
            params = mapOf(
                "type" to "offline_" + offlineType + "_event_update",
                "oldVersion" to oldVersion,
                "newVersion" to newVersion,
                "isPatch" to isPatch.toString()
            )
        )
    }

    private fun moveUnzippedFiles(type: String, fileNameByZip: String) {
        val versionName = fileNameByZip.substring(0, fileNameByZip.lastIndexOf("."))
        ZipUtils.unzipFile(
            getDirPathWithSeparator(type, versionName) + fileNameByZip,
            getDirPathWithSeparator(type, versionName)
        )
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.ATOME_APP_DEBUG,
            params = mapOf("type" to "offline_unzip_success")
        )
    }

    /**
     * Copies the bundled zip in 8 KB blocks and then checks the copy's MD5 against a second,
     * independent read of the asset. Errors are reported and swallowed, never thrown.
     */
    private fun copyAssetToSd(config: OfflineTypeConfig, fileNameByZip: String) {
        var inputStream: InputStream? = null
        var os: OutputStream? = null
        try {
            val versionName = fileNameByZip.substring(0, fileNameByZip.lastIndexOf("."))
            val path = config.dirName
            val outFile = "${getDirPathWithSeparator(
                path, versionName
            )}${fileNameByZip}"
            val unzipFile = File(outFile)
            val assetsFilePath = config.assetsPath + "/" + fileNameByZip
            inputStream = Utils.getApp().assets.open(assetsFilePath)
            // Opens the asset a second time, because the first stream is consumed by the copy loop
            // below.
            val assetFileMD5 = computeAssetMd5(assetsFilePath, config.type)
            os = FileOutputStream(unzipFile)
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                os.write(buffer, 0, bytesRead)
            }
            os.flush()
            // Closes the streams right away so the hash of the file is taken after all bytes are
            // written. The finally block closes them again, which also covers the error path.
            inputStream.close()
            os.close()
            val outFileMD5 = FileUtils.getFileMD5ToString(unzipFile)
            Timber.d("outFileMD5 = $outFileMD5, assetFileMD5 = $assetFileMD5")
            // The comparison ignores case because the copy's MD5 and the asset's hex digest may
            // differ in letter case. On mismatch, the copy is deleted and the mismatch is logged.
            if (assetFileMD5.lowercase() != outFileMD5?.lowercase()) {
                unzipFile.delete()
                AnalyticsTracker.logAction(
                    ActionOuterClass.Action.ATOME_APP_DEBUG,
                    params = mapOf(
                        "type" to "copy_to_sd_error",
                        "errorMsg" to
                                "The hash values are different: the hash of asset file is $assetFileMD5, the hash of sd file is $outFileMD5"
                    )
                )
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            Timber.e(e)
            reportUpdateError(e.message ?: "inputStream closes failed", "copy", config.type, null)
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
                reportUpdateError(e.message ?: "inputStream closes failed", "copy", config.type, null)
                Timber.e(e)
            }
            try {
                os?.close()
            } catch (e: IOException) {
                e.printStackTrace()
                reportUpdateError(e.message ?: "inputStream closes failed", "copy", config.type, null)
                Timber.e(e)
            }
        }

    }

    /**
     * Hashes the asset in 8 KB blocks. On any error it reports the failure and returns an empty
     * string.
     */
    private fun computeAssetMd5(assetsFilePath: String, offlineType: String): String {
        var assetsInputStream: InputStream? = null
        try {
            assetsInputStream = Utils.getApp().assets.open(assetsFilePath)
            val messageDigest = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(8192)
            var read: Int
            while (assetsInputStream.read(buffer).also { read = it } != -1) {
                messageDigest.update(buffer, 0, read)
            }
            val digest = messageDigest.digest()
            assetsInputStream.close()
            // Two lowercase hex digits per byte, so byte 0x0A becomes "0a".
            return digest.joinToString("") { "%02x".format(it) }
        } catch (e: Throwable) {
            e.printStackTrace()
            reportUpdateError(
                e.message ?: "", "copy", offlineType,
                mapOf("MD5" to "not match")
            )
        } finally {
            try {
                assetsInputStream?.close()
            } catch (e: Throwable) {
                e.printStackTrace()
                reportUpdateError(
                    e.message ?: "", "copy", offlineType,
                    mapOf("MD5" to "not match")
                )
            }
        }
        return ""
    }

    /**
     * Sends both an analytics action, typed like "offline_h5_event_update_error", and an
     * OfflineException to the crash reporter. The exception always carries scene "buildIn", even
     * for network errors. extInfoMap is sent as its toString text, and null becomes an empty
     * string.
     */
    private fun reportUpdateError(
        errorMsg: String, errorType: String = "unknown", offlineType: String, extInfoMap: Map<String,
                String>? = null
    ) {
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.ATOME_APP_DEBUG,
            params = mapOf(
                "type" to "offline_" + offlineType + "_event_update_error",
                "errorType" to errorType,
                "errorMsg" to errorMsg
            )
        )

        val applicationContext = Utils.getApp().applicationContext
        val crashReporter =
            EntryPointLookup.get(applicationContext, CrashReporterEntryPoint::class.java).crashReporter()
        crashReporter.reportException(
            OfflineException(
                errorMsg,
                null,
                mapOf(
                    "scene" to "buildIn",
                    "action" to errorType,
                    "message" to errorMsg,
                    "extra" to "${extInfoMap ?: ""}"
                )
            )
        )
    }
}
