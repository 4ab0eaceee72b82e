package com.briretia.core.utils

import com.blankj.utilcode.util.Utils

/**
 * Converts density-independent pixels to screen pixels with the display's density.
 */
object DimensionUtils {
    private val density: Float
        get() = Utils.getApp().resources.displayMetrics.density

    /** Whole pixels, rounded to the nearest. */
    fun dp2px(dp: Int): Int = (dp * density + 0.5f).toInt()

    fun dp2pxF(dp: Float): Float = dp * density

    fun dpToPx(dp: Int): Int = dp2px(dp)
}
