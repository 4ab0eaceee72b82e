/*
 * Common base for the two offline web loaders. create reads the offline SDK config and builds
 * ImageLoader when the new offline engine is enabled, otherwise LegacyOfflineWeb, passing the
 * context as lifecycle owner only when it is one. Subclasses call markStartTime and later
 * reportWebLoaded, which measures the load time from that mark. runDelayed sends work to the main
 * thread through one handler shared by every instance.
 */
package com.briretia.paylater.weboffline

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.core.analytics.EventHelper
import entrypoint.EntryPointFinder
import proto.ActionOuterClass
import provider.OfflineSdkProvider
import java.util.Date

internal abstract class OfflineWebBase(
    protected val lifecycleOwner: LifecycleOwner?,
) {
    companion object {
        private val mainHandler = Handler(Looper.getMainLooper())

        fun create(context: Context): OfflineWebBase {
            val offlineSDKProvider =
                EntryPointFinder.get(
                    context.applicationContext,
                    OfflineSdkProvider::class.java,
                )
            val isNewOfflineEnable = offlineSDKProvider.offlineConfig().isNewOfflineEnabled()

            // Null for contexts that are not lifecycle owners, such as the application context.
            val t = context as? LifecycleOwner
            if (isNewOfflineEnable) {
                return ImageLoader(t)
            } else {
                return LegacyOfflineWeb(
                    context,
                    t,
                )
            }
        }
    }

    abstract fun dispatchState(type: String?, offlineState: OfflineState)

    /**
     * Stays 0 until markStartTime runs. If reportWebLoaded is called first, the reported duration
     * equals the current epoch time in milliseconds.
     */
    private var startTime: Long = 0

    protected fun reportWebLoaded(url: String, offlineType: String, workerState: String) {
        val duration = System.currentTimeMillis() - startTime
        EventHelper.trackEvent(
            ActionOuterClass.Action.ATOME_APP_DEBUG,
            extraMap = mapOf("type" to "h5_event_loading", "offlineType" to offlineType,
                "duration" to duration.toString())
        )
        // The "version" entry sent here is replaced inside OfflineTracker.reportEvent by its own
        // version record, because that map is added last.
        OfflineTracker.reportEvent(offlineType, mapOf(
            "code" to "SUCCESS",
            "scene" to "openWeb",
            "action" to "updated",
            "url" to url,
            "workerState" to workerState,
            "duration" to duration.toString(),
            "version" to CommonCache.instance.getOfflineVersion(offlineType)))
    }

    protected fun reportOpenWebView(offlineType: String, url: String) {
        EventHelper.trackEvent(
            ActionOuterClass.Action.ATOME_APP_DEBUG,
            extraMap = mapOf("type" to "open_offline_webview", "offlineType" to offlineType,
                "version" to CommonCache.instance.getOfflineVersion(offlineType))
        )
        OfflineTracker.reportEvent(offlineType, mapOf(
            "code" to "SUCCESS",
            "scene" to "openWeb",
            "action" to "open",
            "url" to url,
            "version" to CommonCache.instance.getOfflineVersion(offlineType)))
    }

    protected fun runDelayed(delayMillis: Long, runnable: Runnable) {
        // Only an Activity owner with a delay of 0 or less runs through runOnUiThread, which
        // executes at once when already on the UI thread. Every other case, including a delay of 0
        // with a non-Activity owner, is queued on the shared main handler.
        if (lifecycleOwner is Activity && delayMillis <= 0L) {
            lifecycleOwner.runOnUiThread(runnable)
        } else {
            mainHandler.postDelayed(runnable, delayMillis)
        }
    }

    /**
     * Any exception from parsing becomes null, so callers must handle a missing Uri.
     */
    protected fun parseUri(baseURL: String): Uri? {
        return try {
            Uri.parse(baseURL)
        } catch (err: Throwable) {
            null
        }
    }

    protected fun markStartTime() {
        // Date().time reads the same wall clock as System.currentTimeMillis in reportWebLoaded, so
        // the difference is a valid duration.
        startTime = Date().time
    }
}
