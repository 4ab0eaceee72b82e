package com.briretia.log_sdk

import androidx.annotation.Keep

/** One log line: who wrote it ([tag]), what, and when (epoch millis). */
@Keep
data class Log(
    val tag: String,
    val message: String,
    val time: Long,
)
