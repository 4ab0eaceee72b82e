/*
 * Extracts a downloaded offline-resource zip into a temporary folder and moves it into a final
 * folder, whose path is the temporary path with "_temp" removed. It then records the new version
 * and path in CommonCache for the resource type. All inputs come from inputData: the zip path, the
 * temporary unzip path, the version, offline_type and the name of the completion key. doWork times
 * unzipFiles and reports success only when it returns WorkSuccess. Every failure branch inside
 * unzipFiles reports through reportUnzipError before returning a failure built by
 * createFailureResult.
 */
package com.briretia.paylater.weboffline

import crash.CrashReporterEntryPoint
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.exception.OfflineException
import com.briretia.paylater.work.BaseWorker
import com.briretia.paylater.work.WorkData
import com.briretia.paylater.work.WorkErrors
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.Utils
import com.blankj.utilcode.util.ZipUtils
import di.EntryPointLookup
import java.io.File
import proto.ActionOuterClass
import timber.log.Timber
import workresult.WorkFailure
import workresult.WorkResult
import workresult.WorkSuccess

class UnzipWorker(builder: Builder) : BaseWorker(builder) {
    class Builder : BaseWorker.Builder() {
        override fun build(): BaseWorker {
            return UnzipWorker(this)
        }
    }

    /**
     * Combines the shared error data from WorkErrors with UNZIP_FAILED set to true, so the failure
     * output carries both the message and an unzip-specific flag.
     */
    private fun createFailureResult(message: String): WorkFailure = WorkData.Builder().apply {
        putAll(WorkErrors.errorData(message))
        putBoolean("UNZIP_FAILED", true)
    }.build().let(::WorkFailure)

    /**
     * The measured duration covers only unzipFiles, and a failure result is passed back unchanged
     * without a timing event.
     */
    override suspend fun doWork(): WorkResult {
        val currentTimeMillis = System.currentTimeMillis()
        val unzipFiles = unzipFiles()
        if (unzipFiles is WorkSuccess) {
            reportUnzipSuccess(System.currentTimeMillis() - currentTimeMillis)
        }
        return unzipFiles
    }

    private fun reportUnzipSuccess(duration: Long) {
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.ATOME_APP_DEBUG,
            params = mapOf(
                "type" to "offline_${inputData.getString("offline_type")}_event_unzip_success",
                "duration" to duration.toString()
            )
        )
        // The flag defaults to false, so a missing key is reported as the full_upgrade scene.
        val isPatch = inputData.getBoolean("key_is_patch", false)

        OfflineTracker.reportEvent(
            type =  inputData.getString("offline_type").toString(),
            extraMap = mapOf(
                "scene" to if (isPatch) "patch_upgrade" else "full_upgrade",
                "action" to "unzip",
                "code" to "SUCCESS",
                "duration" to duration.toString(),
            )
        )
    }


    /**
     * Sends one failure three ways: a debug analytics action, an OfflineTracker ERROR event and a
     * crash-reporter OfflineException. A null version becomes an empty string in the exception
     * extras.
     */
    private fun reportUnzipError(message: String, version: String?) {
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.ATOME_APP_DEBUG,
            params = mapOf(
                "type" to "offline_${inputData.getString("offline_type")}_event_update_error",
                "errorType" to "unzip",
                "errorMsg" to message
            )
        )
        val isPatch = inputData.getBoolean("key_is_patch", false)

        OfflineTracker.reportEvent(
            type =  inputData.getString("offline_type").toString(),
            extraMap = mapOf(
                "scene" to if (isPatch) "patch_upgrade" else "full_upgrade",
                "action" to "unzip",
                "code" to "ERROR",
                "message" to "$message",
            )
        )

        // The crash reporter is looked up through the application context, because a worker has no
        // activity to inject into.
        val applicationContext = Utils.getApp().applicationContext
        EntryPointLookup.get(applicationContext, CrashReporterEntryPoint::class.java).crashReporter()
            .reportException(
                OfflineException(
                    message, null, mapOf(
                        "action" to "unzip",
                        "message" to message,
                        "version" to version.orEmpty()
                    )
                )
            )
    }

    private fun reportUpdateSuccess() {
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.ATOME_APP_DEBUG,
            params = mapOf(
                "type" to "offline_${inputData.getString("offline_type")}_event_update_success"
            )
        )
    }

    private fun unzipFiles(): WorkResult {
        val TAG = "Acme WorkerManager: "
        Timber.tag(TAG).d("unzip")
        // unzipPath and latestVersion are declared before the try, so the catch block can still
        // report the version and delete the partial folder.
        var unzipPath = ""
        val offlineType = inputData.getString("offline_type") as String
        var latestVersion = ""
        try {
            val latestZipFilePath = inputData.getString("key_latest_zip_file_path").orEmpty()
            unzipPath = inputData.getString("key_file_unzip_path").orEmpty()
            latestVersion = inputData.getString("key_latest_version").orEmpty()
            // A null or empty list of extracted files counts as failure, so an empty archive never
            // replaces the current folder.
            val unzipFiles = ZipUtils.unzipFile(latestZipFilePath, unzipPath)
            if (unzipFiles == null || unzipFiles.isEmpty()) {
                val errorMsg = "The unzipped folder is empty"
                reportUnzipError(errorMsg, latestVersion)
                return createFailureResult(errorMsg)
            }
            // the final folder path is unzipPath without the "_temp" suffix
            val unzipTempPath = unzipPath.replace("_temp", "")
            // For example, "offline/h5_temp" becomes "offline/h5". The replace removes every
            // "_temp" in the path, not only a trailing one.
            val newFolderPath = File(unzipTempPath)

            // delete the old folder
            if (newFolderPath.exists()) {
                // The contents are cleared first, because File.delete only removes an empty
                // directory. renameTo needs the target path to be free.
                FileUtils.deleteAllInDir(newFolderPath)
                newFolderPath.delete()
            }

            // rename the new folder
            if (!File(unzipPath).renameTo(newFolderPath)) {
                val errorMsg = "Failed to rename the unzipped folder"
                reportUnzipError(errorMsg, latestVersion)
                return createFailureResult(errorMsg)
            }

            // For config, the path points at the first extracted entry. For example, temp
            // "x/config_temp" with first entry "a.json" gives "x/config/a.json". h5 and contract
            // point at their dist subfolder, and any other type, including common, yields "".
            val resultPath = when (offlineType) {
                "config" -> unzipTempPath + File.separator + unzipFiles[0].name
                "h5" -> "$unzipTempPath/dist"
                "contract" -> "$unzipTempPath/dist"
                else -> ""
            }

            Timber.tag(TAG).d("key = ${keys.first()} unzipPath = $resultPath")
            // The cache stores the folder for common and config and the dist subfolder for h5 and
            // contract. Other types leave the cache untouched.
            when (offlineType) {
                "common" -> {
                    CommonCache.instance.commonVersion = latestVersion
                    CommonCache.instance.commonPath = unzipTempPath.toString()
                }
                "h5" -> {
                    CommonCache.instance.h5Version = latestVersion
                    CommonCache.instance.h5Path = "$unzipTempPath/dist"
                }
                "config" -> {
                    CommonCache.instance.configVersion = latestVersion
                    CommonCache.instance.configPath = unzipTempPath
                }
                "contract" -> {
                    CommonCache.instance.contractVersion = latestVersion
                    CommonCache.instance.contractPath = "$unzipTempPath/dist"
                }

            }
            // The tracked local version is updated only after extraction and rename have both
            // succeeded.
            OfflineTracker.updateVersion(offlineType, local = latestVersion)
            reportUpdateSuccess()
            Timber.tag(TAG).d("key = ${keys.first()} result")



            val complete = inputData.getString("complete").orEmpty()
            val outputData = WorkData.Builder().apply {
                // The output key is whatever name arrives under "complete", so a missing name
                // stores the flag under an empty key.
                put(complete, true)
                put("key_file_unzip_path", resultPath)
            }.build()
            return WorkSuccess(outputData)
        } catch (e: Throwable) {
            // Any throwable is reported first with whether the temporary folder exists, then with
            // the exception message. The folder is then deleted so a partial extraction is not
            // left for the next attempt.
            Timber.tag(TAG).d("unZipWork--error2: ${e.message}")
            e.printStackTrace()
            reportUnzipError("file exists: ${File(unzipPath).exists()}, targetPath = $unzipPath", latestVersion)
            FileUtils.delete(unzipPath)
            reportUnzipError(e.message ?: "unzip error", latestVersion)
            Timber.e(e)
            return createFailureResult(e.message ?: "unzip error")
        }
    }

}
