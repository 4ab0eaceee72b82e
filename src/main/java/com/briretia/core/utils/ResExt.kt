/*
 * Top-level shortcuts for resource look-ups through the application context; all of them except
 * the drawable one go by way of ResourceUtils.
 */
package com.briretia.core.utils

import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.Utils

/** String resources by id: `R.string.x.resString()` or `resString(R.string.x, arg)`. */
fun Int.resString(): String = ResourceUtils.getString(this)

/**
 * The spread operator passes each argument to getString as its own format argument rather than as
 * one array.
 */
fun resString(@StringRes resId: Int, vararg args: Any?): String = ResourceUtils.getString(resId, *args)

fun string(@StringRes resId: Int, vararg args: Any?): String = ResourceUtils.getString(resId, *args)

fun getStringById(@StringRes resId: Int): String = ResourceUtils.getString(resId)

fun getColorById(@ColorRes resId: Int): Int = ResourceUtils.getColor(resId)

fun getDrawableById(@DrawableRes resId: Int): Drawable? = ContextCompat.getDrawable(Utils.getApp(), resId)
