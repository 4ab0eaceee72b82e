package com.briretia.core.utils

import androidx.annotation.StringRes

/**
 * Short form of [ResourceUtils.getString] used by the form validators.
 */
object U {
    fun i(@StringRes resId: Int, vararg args: Any?): String = ResourceUtils.getString(resId, *args)
}
