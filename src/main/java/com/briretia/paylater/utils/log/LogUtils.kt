package com.briretia.paylater.utils.log

import config.LogConfig
import kotlinx.serialization.json.Json

object LogUtils {
    private val json = Json { ignoreUnknownKeys = true }

    /** The settings in [config]; the defaults when it is empty or not a LogConfig. */
    fun toLogConfig(config: String?): LogConfig =
        runCatching { json.decodeFromString<LogConfig>(config.orEmpty()) }.getOrElse { LogConfig.getDefault() }
}
