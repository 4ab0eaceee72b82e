/*
 * An object form of the top-level resource helpers: strings and colours go by way of
 * ResourceUtils, and drawables go straight through ContextCompat on the application.
 */
package com.briretia.core.utils

import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.Utils

/**
 * Resource look-ups by id through the application context.
 */
object StringUtils {
    /**
     * This gives the same result as the top-level resString for the same id and arguments.
     */
    fun getString(@StringRes resId: Int, vararg args: Any?): String = ResourceUtils.getString(resId, *args)

    fun getColor(@ColorRes resId: Int): Int = ResourceUtils.getColor(resId)

    fun getDrawable(@DrawableRes resId: Int): Drawable? = ContextCompat.getDrawable(Utils.getApp(), resId)
}
