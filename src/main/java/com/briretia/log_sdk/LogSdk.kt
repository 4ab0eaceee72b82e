package com.briretia.log_sdk

import android.util.Log as AndroidLog
import com.briretia.core.utils.AppConfig
import com.briretia.log_sdk.utils.LinkedListInitializer
import config.LogConfig
import timber.log.Timber

/**
 * The app's diagnostic log: each line goes to Timber and into a bounded buffer (the newest
 * [MAX_LOGS] lines) that is handed over as a [LogsEntity] for upload. The [LogConfig] from remote
 * config decides whether lines are kept: a release build keeps them only when it enables them.
 */
object LogSdk {
    private const val MAX_LOGS = 200

    private val buffer = LinkedListInitializer()

    @Volatile
    private var config = LogConfig.getDefault()

    fun updateConfig(config: LogConfig) {
        this.config = config
    }

    fun log(tag: String, message: String) {
        val current = config
        if (AndroidLog.INFO < current.level || (!AppConfig.isDebug && !current.isEnabledForReleaseBuild)) return
        Timber.tag(tag).i(message)
        synchronized(buffer) {
            buffer.addLast(Log(tag, message, System.currentTimeMillis()))
            while (buffer.size > MAX_LOGS) buffer.removeFirst()
        }
    }

    /** Takes the buffered lines out, with the device facts given, ready to upload. */
    fun drain(device: Map<String, String>): LogsEntity = synchronized(buffer) {
        LogsEntity(buffer.toList(), device).also { buffer.clear() }
    }
}
