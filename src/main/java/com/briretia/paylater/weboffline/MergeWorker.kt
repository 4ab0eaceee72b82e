/*
 * Rebuilds the newest offline zip by applying a binary patch to the previous zip, with all three
 * paths and a temp path read from the worker's input data. If the output zip already exists, the
 * work succeeds without patching. If the old zip or the patch is missing, the temp path is deleted
 * and the work fails. A patch that completes sends its duration to OfflineTracker. Any throwable
 * deletes the temp path, is reported to analytics, OfflineTracker and the crash reporter, and
 * returns failure.
 */
package com.briretia.paylater.weboffline

import com.briretia.bsdiff.PatchUtils
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.exception.OfflineException
import com.briretia.paylater.work.BaseWorker
import com.blankj.utilcode.util.Utils
import com.blankj.utilcode.util.FileUtils
import crash.CrashReporterEntryPoint
import di.EntryPointLookup
import proto.ActionOuterClass
import timber.log.Timber
import workresult.WorkFailure
import workresult.WorkResult
import workresult.WorkSuccess
import java.io.File

class MergeWorker(builder: Builder) : BaseWorker(builder) {

    /**
     * Factory that hands itself to the MergeWorker constructor when the worker is built.
     */
    class Builder : BaseWorker.Builder() {
        override fun build(): BaseWorker = MergeWorker(this)
    }

    override suspend fun doWork(): WorkResult {
        Timber.tag("Atome WorkerManager: ")
            .d(
                "key = ${
                    keys.firstOrNull()
                }, merge"
            )

        // Declared outside the try so the catch block can still pass it to FileUtils.delete; it stays empty
        // if reading the inputs fails before it is assigned.
        var filePathTemp = ""
        return try {
            // Each `as String` cast throws when its key is absent and getString returns null. The
            // catch block turns that into WorkFailure.
            val lastZipFilePath = inputData.getString("key_last_zip_file_path") as String
            val latestZipFilePath = inputData.getString("key_latest_zip_file_path") as String
            val patchFilePath = inputData.getString("key_patch_file_path") as String
            filePathTemp = inputData.getString("key_file_path_temp") as String

            // An existing output file counts as done, so a rerun returns success with no patch and
            // no success report.
            if (File(latestZipFilePath).exists()) {
                WorkSuccess()
            } else if (!File(lastZipFilePath).exists() || !File(patchFilePath).exists()) {
                // This failure throws nothing, so reportMergeError is not called and nothing is
                // sent to the trackers.
                FileUtils.delete(filePathTemp)
                WorkFailure()
            } else {
                val start = System.currentTimeMillis()
                // Argument order is old zip, output zip, patch file.
                PatchUtils().patch(lastZipFilePath, latestZipFilePath, patchFilePath)
                // Only the patch call is timed, so the file checks above are not part of the
                // reported duration.
                val duration = System.currentTimeMillis() - start
                reportMergeSuccess(duration)
                WorkSuccess()
            }
        } catch (err: Throwable) {
            // Throwable is caught so that cast failures and errors from the patch library both end
            // as WorkFailure and never escape doWork.
            err.printStackTrace()
            FileUtils.delete(filePathTemp)
            reportMergeError(err.message ?: "merge error")
            Timber.e(err)
            WorkFailure()
        }
    }
    /**
     * The scene is "patch_upgrade" only when key_is_patch is true; a missing flag defaults to
     * "full_upgrade". A missing offline_type becomes the string "null" through toString.
     */
    private fun reportMergeSuccess(durationMs: Long) {
        val isPatch = inputData.getBoolean("key_is_patch", false)
        OfflineTracker.reportEvent(inputData.getString("offline_type").toString(), mapOf(
            "scene" to if (isPatch) "patch_upgrade" else "full_upgrade",
            "action" to "merge",
            "code" to "SUCCESS",
            "duration" to durationMs.toString()
        ))
    }
    /**
     * Reports the same failure three ways: an analytics debug action, an OfflineTracker event
     * carrying the scene taken from key_is_patch, and an exception sent to the crash reporter.
     */
    private fun reportMergeError(message: String) {
        AnalyticsTracker.logAction(
            ActionOuterClass.Action.ATOME_APP_DEBUG,
            params = mapOf(
                "type" to "offline_${inputData.getString("offline_type")}_event_update_error",
                "errorType" to "merge", "errorMsg" to message
            )
        )
        val isPatch = inputData.getBoolean("key_is_patch", false)
        OfflineTracker.reportEvent(inputData.getString("offline_type").toString(), mapOf(
            "scene" to if (isPatch) "patch_upgrade" else "full_upgrade",
            "action" to "merge",
            "code" to "ERROR",
            "message" to message
        ))

        // The crash payload always uses scene "patch", whatever key_is_patch holds.
        EntryPointLookup.get(
            Utils.getApp().applicationContext,
            CrashReporterEntryPoint::class.java
        ).crashReporter()
            .reportException(
                OfflineException(
                    message, null, mapOf(
                        "scene" to "patch", "action" to "merge",
                        "message" to message
                    )
                )
            )
    }
}
