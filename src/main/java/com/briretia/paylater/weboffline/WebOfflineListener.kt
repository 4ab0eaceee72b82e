/*
 * Listener for offline package engine callbacks. It sets a changed flag when an update check or a
 * version update is reported. It saves the Comm mode CDN prefix, and in debug builds the created
 * data, into OfflineDataProvider. On path updates it stores each mode's local path and online URL
 * in CommonCache, where offlineModeNameOf later reads the URLs to match hosts. The remaining
 * callbacks are empty and can be overridden by subclasses.
 */
package com.briretia.paylater.weboffline

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.core.utils.AppConfig
import com.briretia.offlinepackage.OffLineMode
import com.briretia.offlinepackage.OfflineListener
import com.briretia.offlinepackage.request.OfflineData
import com.briretia.offlinepackage.request.RemoteMapper
import java.io.File

/**
 * H5离线包创建的默认监听类
 */
open class WebOfflineListener(override val lifecycle: LifecycleOwner? = null) : OfflineListener {

    /**
     * Once set to true, nothing in this class resets it. Only this class can set it; others can
     * read it.
     */
    var changed: Boolean = false
        private set

    /**
     * Activity owners run the block through runOnUiThread; every other owner, including null, uses
     * the interface's default.
     */
    override fun runOnMainThread(run: Function0<Unit>) {
        when (val owner = lifecycle) {
            is Activity -> {
                owner.runOnUiThread {
                    run.invoke()
                }
            }

            else -> {
                super.runOnMainThread(run)
            }
        }
    }

    override fun onDataReceived(
        mode: OffLineMode,
        data: String,
    ) {
    }

    override fun onUpdateChecked(
        mode: OffLineMode,
        it: Boolean,
    ) {
        // Set whether or not the check found an update.
        changed = true
    }

    override fun onOfflineDataCreated(
        mode: OffLineMode,
        createData: OfflineData?,
    ) {
        if (mode == ModeConfig.Comm) {
            // 单独保存 CDN 目录
            OfflineDataProvider.cdnPrePathMap[mode.key] = createData?.cdnPrePath
        }
        // Only debug builds keep the full created data for each mode.
        if (AppConfig.isDebug) {
            OfflineDataProvider.offlineDataMap[mode] = createData
        }
    }

    override fun onError(
        mode: OffLineMode,
        err: Throwable?,
    ) {
    }

    override fun onResourceReady(
        mode: OffLineMode,
        remoteData: RemoteMapper?,
        dataDir: File?,
    ) {
    }

    override fun onPathUpdated(
        mode: OffLineMode,
        version: String?,
        path: String?,
        backupURL: String?,
    ) {
        // Both values are required; if either is null or blank, nothing is stored for any mode.
        if (path.isNullOrBlank() || backupURL.isNullOrBlank()) {
            return
        }
        var url = backupURL
        if (url.endsWith("/")) {
            url = url.substring(0, url.length - 1)
        }

        // Web and Contract append "/dist", CopyWrite stores the trimmed URL as is, and Comm stores
        // only the path. Any other mode is ignored.
        if (mode == ModeConfig.Web) {
            CommonCache.instance.setWebOfflinePath(path)
            CommonCache.instance.setWebOfflineUrl("$url/dist")
        } else if (mode == ModeConfig.Contract) {
            CommonCache.instance.setContractOfflinePath(path)
            CommonCache.instance.setContractOfflineUrl("$url/dist")
        } else if (mode == ModeConfig.CopyWrite) {
            CommonCache.instance.setCopyWriteOfflinePath(path)
            CommonCache.instance.setCopyWriteOfflineUrl("$url")
        } else if (mode == ModeConfig.Comm) {
            CommonCache.instance.setCommOfflinePath(path)
        }
    }

    override fun onVersionUpdated(
        mode: OffLineMode,
        version: String,
    ) {
        changed = true
    }

    override fun onDownloadStart(
        mode: OffLineMode,
        downloadURL: String,
    ) {
    }
    override fun onFileMessage(mode: OffLineMode, fileName: String?, message: String?) {
    }

}
