package com.briretia.offlinepackage.work

import com.briretia.offlinepackage.OffLineMode
import com.briretia.offlinepackage.OfflineListener
import com.briretia.offlinepackage.OfflineStateListener
import com.briretia.offlinepackage.context.StatusNode
import com.briretia.offlinepackage.exception.OfflineFetchRemoteDataException
import com.briretia.offlinepackage.request.OfflineData
import com.briretia.offlinepackage.request.RemoteMapper
import com.briretia.offlinepackage.request.Request
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The offline-package engine. Tasks are queued under a key ([addTask]) and run together by
 * [start]: first the local step (built-in packages from the assets), then the remote step (ask
 * the remote which versions it offers, download what is newer than the disk, check and unpack
 * it). A downloaded version is put to use at once when the mode has none yet; otherwise it waits
 * on disk until [updateOfflinePackages] (the app going to the background) switches to it, so
 * pages open in the foreground never see their files change.
 */
object OfflineWorkManager {

    private const val TAG = "OfflineWorkManager"

    private val tasks = mutableMapOf<String, MutableList<OfflineTask>>()

    /** The listener and latest remote answer of every mode a started task covered. */
    private val listeners = ConcurrentHashMap<String, OfflineListener>()
    private val remotes = ConcurrentHashMap<String, RemoteMapper>()

    /** One package operation at a time, so a background switch never meets a half-written folder. */
    private val diskLock = Mutex()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val store: OfflinePackageStore by lazy {
        OfflinePackageStore(File(Utils.getApp().filesDir, "offline"))
    }

    @Synchronized
    fun addTask(key: String, task: OfflineTask) {
        tasks.getOrPut(key) { mutableListOf() }.add(task)
        StatusNode.Pending.data = true
    }

    /**
     * Runs (and removes) the tasks queued under [key]. With [awaitLocal] the call returns once
     * the local step is done and the remote step goes on in the background; without it both run
     * in the background. Returns the job of the remote step.
     */
    suspend fun start(key: String, awaitLocal: Boolean): Job {
        // A task whose setup fails (e.g. no backend address) is left out; the others still run.
        val queued = synchronized(this) { tasks.remove(key).orEmpty() }.filter { task ->
            runCatching { task.builder() }
                .onFailure { Timber.tag(TAG).e(it, "offline task %s left out", task) }
                .isSuccess
        }
        StatusNode.Pending.data = false
        StatusNode.Started.data = true
        StatusNode.Finished.data = false
        queued.forEach { task ->
            task.listener?.let { listener -> task.builder().getModes().forEach { listeners[it.key] = listener } }
        }
        if (awaitLocal) {
            withContext(Dispatchers.IO) { runLocal(queued) }
        }
        return scope.launch {
            if (!awaitLocal) runLocal(queued)
            queued.filter { it.builder().remoteUrl.isNotBlank() }.forEach { runRemote(it) }
            StatusNode.Finished.data = true
        }
    }

    /**
     * Puts the newest downloaded version of each mode to use when it is newer than the version the
     * app uses now ([inUse], mode → version), and deletes the older folders. Runs in the
     * background.
     */
    fun updateOfflinePackages(inUse: Map<OffLineMode, String?>): Job = scope.launch {
        inUse.forEach { (mode, current) ->
            diskLock.withLock {
                val ready = store.newestVersion(mode) ?: return@withLock
                if (ready == current) {
                    store.prune(mode, ready)
                } else if ((current.isNullOrEmpty() || OfflinePackageStore.newer(ready, current)) &&
                    activate(mode, ready)
                ) {
                    store.prune(mode, ready)
                }
            }
        }
    }

    private suspend fun runLocal(queued: List<OfflineTask>) {
        queued.filter { it.builder().remoteUrl.isBlank() }.forEach { task ->
            task.builder().getModes().forEach { mode -> installBuiltIn(task, mode) }
        }
    }

    /**
     * The first "*.zip" under the mode's assets folder is its built-in package, named after its
     * version. It is unpacked when the disk has no version as new, and used at once when the mode
     * has no version in use yet.
     */
    private suspend fun installBuiltIn(task: OfflineTask, mode: OffLineMode) {
        val assets = Utils.getApp().assets
        val zipName = runCatching { assets.list(mode.assetsPath) }.getOrNull()
            ?.firstOrNull { it.endsWith(".zip") } ?: return
        val version = zipName.removeSuffix(".zip")
        val state = task.stateListener
        diskLock.withLock {
            val onDisk = store.newestVersion(mode)
            state?.onVersionUpdated(mode, null, onDisk, version)
            if (onDisk != null && !OfflinePackageStore.newer(version, onDisk)) return@withLock
            try {
                store.install(mode, version, assets.open("${mode.assetsPath}/$zipName"))
                state?.onUnzipSuccess(mode, version)
                if (onDisk == null) activate(mode, version)
                state?.onComplete(mode, version, null)
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "built-in %s failed", mode.key)
                state?.onError(mode, e)
                task.listener?.onError(mode, e)
                state?.onComplete(mode, onDisk, version)
            }
        }
    }

    private suspend fun runRemote(task: OfflineTask) {
        val builder = task.builder()
        val modes = builder.getModes()
        val listener = task.listener
        val state = task.stateListener
        val request = Request(builder.remoteUrl, modes.map { it.key })
        val answer = fetch(builder, request) ?: run {
            val error = OfflineFetchRemoteDataException("no answer from ${request.url} after ${request.requestTimes} tries")
            modes.forEach { mode ->
                state?.onError(mode, error)
                listener?.onError(mode, error)
                state?.onComplete(mode, store.newestVersion(mode), null)
            }
            return
        }
        modes.forEach { mode -> updateMode(mode, answer[mode.key], listener, state) }
    }

    /** Asks the task's remote handler, trying again after a failure while retries are left. */
    private suspend fun fetch(builder: OfflineWorkBuilder, request: Request): Map<String, OfflineData>? {
        while (true) {
            try {
                val data = builder.getRemoteHandler().requestRemote(request).data
                return (data as? Map<*, *>).orEmpty().entries
                    .mapNotNull { (k, v) -> if (k is String && v is OfflineData) k to v else null }
                    .toMap()
            } catch (e: Exception) {
                request.requestTimes++
                Timber.tag(TAG).w(e, "offline check %d failed", request.requestTimes)
                if (request.requestTimes > request.maxRetry) return null
                delay(RETRY_DELAY_MILLIS * request.requestTimes)
            }
        }
    }

    private suspend fun updateMode(
        mode: OffLineMode,
        data: OfflineData?,
        listener: OfflineListener?,
        state: OfflineStateListener?,
    ) {
        listener?.onOfflineDataCreated(mode, data)
        val remote = data?.let { RemoteMapper.from(mode.key, it) }
        if (data == null || remote == null) {
            state?.onComplete(mode, store.newestVersion(mode), null)
            return
        }
        remotes[mode.key] = remote
        listener?.onDataReceived(mode, Gson().toJson(data))
        diskLock.withLock {
            val onDisk = store.newestVersion(mode)
            state?.onVersionUpdated(mode, remote.version, onDisk, null)
            val needed = onDisk == null || OfflinePackageStore.newer(remote.version, onDisk)
            listener?.let { l -> l.runOnMainThread { l.onUpdateChecked(mode, needed) } }
            if (!needed) {
                listener?.let { l -> l.runOnMainThread { l.onResourceReady(mode, remote, store.versionDir(mode, onDisk!!)) } }
                state?.onComplete(mode, onDisk, null)
                return@withLock
            }
            try {
                state?.onVersionRequested(mode, false)
                listener?.onDownloadStart(mode, remote.downloadUrl)
                val zip = store.download(mode, remote.version, remote.downloadUrl)
                state?.onDownloadSuccess(mode, remote.downloadUrl)
                val dir = try {
                    store.install(mode, remote.version, zip.inputStream())
                } finally {
                    zip.delete()
                }
                state?.onUnzipSuccess(mode, remote.version)
                StatusNode.Updated.data = true
                listener?.onVersionUpdated(mode, remote.version)
                // Nothing in use yet: nothing can be disturbed, so the package serves at once.
                if (onDisk == null) activate(mode, remote.version)
                listener?.let { l -> l.runOnMainThread { l.onResourceReady(mode, remote, dir) } }
                state?.onComplete(mode, remote.version, null)
            } catch (e: Exception) {
                Timber.tag(TAG).e(e, "update of %s to %s failed", mode.key, remote.version)
                state?.onError(mode, e)
                listener?.onError(mode, e)
                state?.onComplete(mode, onDisk, remote.version)
            }
        }
    }

    /**
     * Tells the mode's listener that [version] is the one to serve from now on. A version is
     * switched to only while its online copy is known (the remote answered in this process), so a
     * page can always fall back to it; returns false when it was not switched.
     */
    private fun activate(mode: OffLineMode, version: String): Boolean {
        val listener = listeners[mode.key] ?: return false
        val backupUrl = remotes[mode.key]?.takeIf { it.version == version }?.backupUrl ?: return false
        listener.onPathUpdated(mode, version, store.versionDir(mode, version).path, backupUrl)
        return true
    }

    private const val RETRY_DELAY_MILLIS = 500L
}
