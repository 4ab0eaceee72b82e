/*
 * The screen facts a web page lays itself out by (CSS media-query style): size in dp, density,
 * orientation, status bar height.
 */
package com.briretia.core.utils

import android.app.Activity
import android.content.res.Configuration
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.Utils

class ScreenInfoHelper private constructor(private val activity: Activity?) {

    data class MediaQuery(
        val width: Int,
        val height: Int,
        val devicePixelRatio: Float,
        val orientation: String,
        val statusBarHeight: Int,
    ) {
        fun toMap(): Map<String, Any> = mapOf(
            "width" to width,
            "height" to height,
            "devicePixelRatio" to devicePixelRatio,
            "orientation" to orientation,
            "statusBarHeight" to statusBarHeight,
        )
    }

    /** Of the activity's window when there is one, else of the app's display. */
    fun getMediaQuery(): MediaQuery {
        val resources = (activity ?: Utils.getApp()).resources
        val metrics = resources.displayMetrics
        val config = resources.configuration
        return MediaQuery(
            width = config.screenWidthDp,
            height = config.screenHeightDp,
            devicePixelRatio = metrics.density,
            orientation = if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait",
            statusBarHeight = (BarUtils.getStatusBarHeight() / metrics.density).toInt(),
        )
    }

    companion object {
        fun of(activity: Activity?): ScreenInfoHelper = ScreenInfoHelper(activity)
    }
}
