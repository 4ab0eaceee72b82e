package com.briretia.paylater.weboffline

import com.briretia.offlinepackage.OffLineMode
import com.briretia.offlinepackage.request.OfflineData

/**
 * What the last remote answer said, kept in memory for the web layer: the CDN folder of each
 * mode (by mode key) and, in debug builds, each mode's whole entry.
 */
object OfflineDataProvider {
    val cdnPrePathMap: MutableMap<String, String?> = mutableMapOf()

    val offlineDataMap: MutableMap<OffLineMode, OfflineData?> = mutableMapOf()
}
