package com.briretia.offlinepackage

/**
 * The steps of one update run, for reporting. Each step defaults to doing nothing, so a reporter
 * overrides only the steps it reports.
 */
open class OfflineStateListener {

    /** The remote was asked and offers a package to fetch; [isPatch] when it is a patch. */
    open fun onVersionRequested(mode: OffLineMode, isPatch: Boolean) = Unit

    open fun onDownloadSuccess(mode: OffLineMode, downloadURL: String) = Unit

    /** A patch was merged into the package in [data] (its folder). */
    open fun onMergeSuccess(mode: OffLineMode, data: String) = Unit

    open fun onUnzipSuccess(mode: OffLineMode, version: String) = Unit

    open fun onError(mode: OffLineMode, t: Throwable?) = Unit

    /** The versions known for [mode] once the remote has answered. */
    open fun onVersionUpdated(mode: OffLineMode, remote: String?, local: String?, buildIn: String?) = Unit

    /** The run for [mode] ended: [success] is the version now on disk, [failed] the one that failed. */
    open fun onComplete(mode: OffLineMode, success: String?, failed: String?) = Unit
}
