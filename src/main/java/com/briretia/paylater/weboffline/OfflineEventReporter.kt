/*
 * Turns offline-package lifecycle callbacks into OfflineTracker events, keeping per-mode state
 * keyed by mode.key. A version request starts a timer and records whether the update is full or
 * patch. Download, merge and unzip callbacks each report the time since the previous timed step
 * and update the recorded type, which later events read as their scene. onComplete reports a final
 * success only when a full download or a merge was marked, then drops all state for that mode.
 * Errors are sorted into scenes by exception type.
 */
package com.briretia.paylater.weboffline

import com.briretia.offlinepackage.OffLineMode
import com.briretia.offlinepackage.OfflineStateListener
import com.briretia.offlinepackage.exception.OfflineDownloadDataException
import com.briretia.offlinepackage.exception.OfflineFetchRemoteDataException
import java.io.FileNotFoundException
import java.net.SocketException
import java.net.SocketTimeoutException

object OfflineEventReporter : OfflineStateListener() {
    /**
     * Set only by a full download or a merge, and read by onComplete.
     */
    private val successModes = mutableMapOf<String, Boolean>()

    // 1: buildIn, 2: full upgrade, 3: patch upgrade
    private val updateTypes = mutableMapOf<String, Int>()
    private val startTimes = mutableMapOf<String, Long>()

    private fun clearState(key: String) {
        successModes.remove(key)
        updateTypes.remove(key)
        startTimes.remove(key)
    }

    private fun sceneOf(key: String): String {
        return when (updateTypes[key]) {
            2 -> "full_upgrade"
            3 -> "patch_upgrade"
            1 -> "buildIn"
            else -> "DoNothing"
        }
    }

    /**
     * Returns the time since the previous timed step for this key and moves the mark to now. For
     * example, a request at 1000 ms and a download at 1600 ms report 600, and an unzip at 1900 ms
     * reports 300. With no mark recorded, the result is the whole current time.
     */
    private fun takeElapsedMillis(key: String): Long {
        val now = System.currentTimeMillis()
        val elapsed = now - (startTimes[key] ?: 0L)
        startTimes[key] = now
        return elapsed
    }

    override fun onVersionRequested(mode: OffLineMode, isPatch: Boolean) {
        super.onVersionRequested(mode, isPatch)
        // The result is dropped because this call only starts the timer.
        takeElapsedMillis(mode.key)
        val updateType = if (isPatch) {
            "Patch"
        } else {
            "Full"
        }
        updateTypes[mode.key] = if (isPatch) {
            3
        } else {
            2
        }
        OfflineTracker.reportEvent(
            type = mode.key,
            extraMap = mapOf(
                "scene" to "requestVersion",
                "code" to "SUCCESS",
                "updateType" to updateType
            )
        )
    }

    override fun onDownloadSuccess(mode: OffLineMode, downloadURL: String) {
        super.onDownloadSuccess(mode, downloadURL)
        // The type comes from the URL text ignoring case, so it can differ from the isPatch flag
        // given at request time.
        updateTypes[mode.key] = if (downloadURL.contains("patch", true)) {
            3
        } else {
            2
        }
        // Patch downloads are not marked here, because their success is marked by onMergeSuccess.
        if (updateTypes[mode.key] == 2) successModes[mode.key] = true
        val elapsed = takeElapsedMillis(mode.key)
        OfflineTracker.reportEvent(
            type = mode.key,
            extraMap = mapOf(
                "scene" to sceneOf(mode.key),
                "action" to "download",
                "code" to "SUCCESS",
                "path" to downloadURL,
                "duration" to elapsed.toString()
            )
        )
    }

    override fun onMergeSuccess(mode: OffLineMode, data: String) {
        super.onMergeSuccess(mode, data)
        successModes[mode.key] = true
        val elapsed = takeElapsedMillis(mode.key)
        OfflineTracker.reportEvent(
            type = mode.key,
            extraMap = mapOf(
                "scene" to "patch_upgrade",
                "action" to "merge",
                "code" to "SUCCESS",
                "duration" to elapsed.toString()
            )
        )
    }

    override fun onUnzipSuccess(mode: OffLineMode, version: String) {
        super.onUnzipSuccess(mode, version)
        val elapsed = takeElapsedMillis(mode.key)
        // This assignment runs before sceneOf below, so the unzip event, and any later onComplete
        // event, reports scene buildIn.
        updateTypes[mode.key] = 1
        OfflineTracker.reportEvent(
            type = mode.key,
            extraMap = mapOf(
                "scene" to sceneOf(mode.key),
                "action" to "unzip",
                "code" to "SUCCESS",
                "version" to version,
                "duration" to elapsed.toString()
            )
        )
    }

    override fun onError(mode: OffLineMode, t: Throwable?) {
        super.onError(mode, t)
        // Errors take no timing and clear no state, so the mode's type and timer stay until
        // onComplete.
        when (t) {
            is OfflineDownloadDataException -> {
                OfflineTracker.reportEvent(
                    type = mode.key,
                    extraMap = mapOf(
                        "scene" to sceneOf(mode.key),
                        "action" to "download",
                        "code" to "ERROR",
                        "message" to t.message.toString()
                    )
                )
            }
            is OfflineFetchRemoteDataException, is FileNotFoundException, is SocketException, is SocketTimeoutException -> {
                OfflineTracker.reportEvent(
                    type = mode.key,
                    extraMap = mapOf(
                        "scene" to "requestVersion",
                        "code" to "ERROR",
                        "message" to t?.message.toString()
                    )
                )
            }
            else -> {
                val errors = arrayOf(
                    "OfflineUnzipException", "OfflineDecompressException"
                )
                // Unzip and decompress failures are matched by simple class name. When no type was
                // recorded for the mode, the scene falls back to buildIn instead of DoNothing.
                if (t?.javaClass?.simpleName in errors) {
                    val scene = sceneOf(mode.key)
                    OfflineTracker.reportEvent(
                        type = mode.key,
                        extraMap = mapOf(
                            "scene" to if (scene == "DoNothing") {
                                "buildIn"
                            } else {
                                scene
                            },
                            "action" to "unzip",
                            "code" to "ERROR",
                            "message" to t?.message.toString()
                        )
                    )
                } else {
                    OfflineTracker.reportEvent(
                        type = mode.key,
                        extraMap = mapOf(
                            "scene" to "unknown",
                            "code" to "ERROR",
                            "message" to t?.message.toString()
                        )
                    )
                }
            }
        }
    }

    /**
     * Only local and remote go to the tracker. buildIn is not passed on, and super is not called.
     */
    override fun onVersionUpdated(mode: OffLineMode, remote: String?, local: String?, buildIn: String?) {
        OfflineTracker.updateVersion(
            offlineType = mode.key,
            local = local,
            remote = remote
        )
    }

    override fun onComplete(mode: OffLineMode, success: String?, failed: String?) {
        super.onComplete(mode, success, failed)
        val elapsed = takeElapsedMillis(mode.key)
        if (successModes[mode.key] == true) {
            OfflineTracker.reportEvent(
                type = mode.key,
                extraMap = mapOf(
                    "scene" to sceneOf(mode.key),
                    "action" to "unzip",
                    "code" to "SUCCESS",
                    "duration" to elapsed.toString()
                )
            )
        }
        // After clearing, the next cycle's first duration is measured from zero unless
        // onVersionRequested sets a new mark first.
        clearState(mode.key)
    }
}
