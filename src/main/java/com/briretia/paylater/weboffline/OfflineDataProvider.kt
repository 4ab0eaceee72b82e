package com.briretia.paylater.weboffline

import com.briretia.offlinepackage.OffLineMode
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.offlinepackage.request.OfflineData
import java.io.File

/**
 * What the last remote answer said, kept in memory for the web layer: the CDN folder of each
 * mode (by mode key) and, in debug builds, each mode's whole entry; and the shared package's files
 * the asset loader serves.
 */
object OfflineDataProvider {
    val cdnPrePathMap: MutableMap<String, String?> = mutableMapOf()

    val offlineDataMap: MutableMap<OffLineMode, OfflineData?> = mutableMapOf()

    /** One file of the shared package on disk. */
    class Resource(val file: File)

    /**
     * The shared (comm) package's file for a page of [mode] asking for [path] under the comm CDN
     * folder ("<version>/dist/common.js"). Only the version in use is served, and only from inside
     * its folder; anything else yields null, so the page loads it from the network.
     */
    fun findResource(mode: OffLineMode, path: String): Resource? {
        val version = CommonCache.instance.comm ?: return null
        val root = CommonCache.instance.commOfflinePath?.let(::File) ?: return null
        val relative = path.removePrefix("/").takeIf { it.startsWith("$version/") }
            ?.removePrefix("$version/") ?: return null
        val file = File(root, relative)
        if (!file.canonicalPath.startsWith(root.canonicalPath + File.separator)) return null
        return Resource(file)
    }
}
