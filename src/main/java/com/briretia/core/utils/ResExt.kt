package com.briretia.core.utils

import androidx.annotation.StringRes

/** String resources by id: `R.string.x.resString()` or `resString(R.string.x, arg)`. */
fun Int.resString(): String = ResourceUtils.getString(this)

fun resString(@StringRes resId: Int, vararg args: Any?): String = ResourceUtils.getString(resId, *args)

fun string(@StringRes resId: Int, vararg args: Any?): String = ResourceUtils.getString(resId, *args)
