package com.briretia.offlinepackage.work

import com.briretia.offlinepackage.OfflineListener
import com.briretia.offlinepackage.OfflineStateListener

/**
 * One unit of offline-package work queued on [OfflineWorkManager]: the modes it covers and where
 * it asks for updates ([builder]); a blank remote URL means the task only installs the packages
 * built into the APK's assets.
 */
abstract class OfflineTask {

    abstract fun builder(): OfflineWorkBuilder

    /** Told about paths and versions; may be null when nobody listens. */
    open val listener: OfflineListener? = null

    /** Told about each step, for reporting. */
    open val stateListener: OfflineStateListener? = null
}
