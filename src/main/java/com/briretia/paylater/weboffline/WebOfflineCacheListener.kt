package com.briretia.paylater.weboffline

import androidx.lifecycle.LifecycleOwner
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.offlinepackage.OffLineMode

/**
 * The splash tasks' listener: besides what [WebOfflineListener] caches (path and online URL),
 * records the version now in use, under the mode's key, once its path has been cached.
 */
class WebOfflineCacheListener(lifecycle: LifecycleOwner? = null) : WebOfflineListener(lifecycle) {
    override fun onPathUpdated(mode: OffLineMode, version: String?, path: String?, backupURL: String?) {
        super.onPathUpdated(mode, version, path, backupURL)
        if (!version.isNullOrBlank() && !path.isNullOrBlank() && !backupURL.isNullOrBlank()) {
            CommonCache.instance.setOfflineVersion(mode.key, version)
        }
    }
}
