package com.briretia.offlinepackage

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import com.briretia.offlinepackage.request.OfflineData
import com.briretia.offlinepackage.request.RemoteMapper
import java.io.File

/**
 * What a task's owner hears about its packages. Called from the engine's worker thread, except
 * the callbacks the engine hands to [runOnMainThread].
 */
interface OfflineListener {

    /** The screen the task belongs to, when there is one. */
    val lifecycle: LifecycleOwner?

    /** Posts [run] to the main looper. */
    fun runOnMainThread(run: Function0<Unit>) {
        Handler(Looper.getMainLooper()).post { run.invoke() }
    }

    /** The raw (JSON) entry of the remote answer for [mode]. */
    fun onDataReceived(mode: OffLineMode, data: String)

    /** [it] is true when the remote offers a package newer than the one on disk. */
    fun onUpdateChecked(mode: OffLineMode, it: Boolean)

    /** The remote answer's entry for [mode], null when the remote has none. */
    fun onOfflineDataCreated(mode: OffLineMode, createData: OfflineData?)

    fun onError(mode: OffLineMode, err: Throwable?)

    /** The newest complete package of [mode] is on disk in [dataDir]. */
    fun onResourceReady(mode: OffLineMode, remoteData: RemoteMapper?, dataDir: File?)

    /**
     * [mode] now serves [version] from [path]; [backupURL] is where the same files are online
     * (null when unknown).
     */
    fun onPathUpdated(mode: OffLineMode, version: String?, path: String?, backupURL: String?)

    /** A new [version] of [mode] was downloaded and unpacked. */
    fun onVersionUpdated(mode: OffLineMode, version: String)

    fun onDownloadStart(mode: OffLineMode, downloadURL: String)

    /** A note about one file of the package (e.g. an entry skipped while unpacking). */
    fun onFileMessage(mode: OffLineMode, fileName: String?, message: String?)
}
