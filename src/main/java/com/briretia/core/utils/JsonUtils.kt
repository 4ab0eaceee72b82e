package com.briretia.core.utils

import com.blankj.utilcode.util.GsonUtils

object JsonUtils {

    /** Serialises [obj] with the app's Gson; null gives "null". */
    fun toJson(obj: Any?): String = GsonUtils.toJson(obj)
}
