package com.briretia.paylater.weboffline

import com.briretia.offlinepackage.OfflineListener
import com.briretia.offlinepackage.OfflineStateListener
import com.briretia.offlinepackage.work.OfflineTask
import com.briretia.offlinepackage.work.OfflineWorkBuilder

/**
 * The packages built into the APK: no remote URL, so the engine only unpacks the zips under
 * each mode's assets folder when the disk holds nothing as new.
 */
object WebOfflineDefaultTask : OfflineTask() {

    private val builder = OfflineWorkBuilder("").addModes(*ModeConfig.all.toTypedArray())

    override fun builder(): OfflineWorkBuilder = builder

    override val listener: OfflineListener = WebOfflineCacheListener()

    override val stateListener: OfflineStateListener = OfflineEventReporter
}
