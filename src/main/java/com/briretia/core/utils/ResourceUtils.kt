package com.briretia.core.utils

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import android.view.View
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.Utils

/**
 * Reads the app's resources through the application context.
 */
object ResourceUtils {
    fun getString(@StringRes resId: Int, vararg args: Any?): String =
        Utils.getApp().getString(resId, *args)

    fun getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(Utils.getApp(), resId)

    /** Sets [view]'s width in its (constraint) layout to [width] pixels. */
    fun setConstraintWidth(view: View, width: Int) {
        view.layoutParams = view.layoutParams.apply { this.width = width }
    }
}
