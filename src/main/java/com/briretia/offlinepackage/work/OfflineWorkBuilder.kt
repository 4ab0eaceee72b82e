/*
 * Collects the settings for offline work tied to one remote URL. These are a flat list of
 * OffLineMode entries, optional mode lists grouped by string key, and the RemoteHandler to use,
 * which starts as DefaultRemoteHandler. The mutating methods return the builder so calls can be
 * chained, and the getters hand back the gathered state.
 */
package com.briretia.offlinepackage.work

import com.briretia.offlinepackage.OffLineMode
import com.briretia.offlinepackage.request.DefaultRemoteHandler
import com.briretia.offlinepackage.request.RemoteHandler

class OfflineWorkBuilder(val remoteUrl: String) {

    private val modes: MutableList<OffLineMode> = mutableListOf()
    private var remoteHandler: RemoteHandler = DefaultRemoteHandler()
    // Created lazily on the first putModes call; stays null until then
    private var modesByKey: MutableMap<String, List<OffLineMode>>? = null

    fun setRemoteHandler(remoteHandler: RemoteHandler) = apply { this.remoteHandler = remoteHandler }

    fun getRemoteHandler(): RemoteHandler {
        return remoteHandler
    }

    fun getModes(): List<OffLineMode> {
        // Returns the backing list itself, so later addModes calls show through it.
        return modes
    }

    fun putModes(key: String, modes: List<OffLineMode>): OfflineWorkBuilder {
        if (modesByKey == null) modesByKey = mutableMapOf()
        // Putting the same key again replaces its earlier list.
        modesByKey!![key] = modes
        return this
    }

    fun getModesByKey() = modesByKey

    fun addModes(vararg mode: OffLineMode): OfflineWorkBuilder {
        mode.forEach { modes.add(it) }
        return this
    }
}
