package com.briretia.log_sdk

import com.briretia.log_sdk.utils.LinkedListInitializer
import timber.log.Timber

/**
 * The app's diagnostic log: each line goes to Timber and into a bounded buffer (the newest
 * [MAX_LOGS] lines) that is handed over as a [LogsEntity] for upload.
 */
object LogSdk {
    private const val MAX_LOGS = 200

    private val buffer = LinkedListInitializer()

    fun log(tag: String, message: String) {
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
