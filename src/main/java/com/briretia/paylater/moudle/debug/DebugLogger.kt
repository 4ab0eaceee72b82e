package com.briretia.paylater.moudle.debug

import com.briretia.core.utils.AppConfig

/** The debug build's request log: parameters the app notes for the current request (a reference number ...). */
object DebugLogger {
    private val params = LinkedHashMap<String, String?>()

    fun isEnabled(): Boolean = AppConfig.isDebug

    fun logParams(): MutableMap<String, String?> = params
}
