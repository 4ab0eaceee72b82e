package com.briretia.commonbiz.application

import timber.log.Timber

/**
 * Logs every uncaught exception, then hands it to the handler that was installed before, which
 * ends the process as usual.
 */
class CrashHandler(private val defaultHandler: Thread.UncaughtExceptionHandler) :
    Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Timber.e(throwable, "uncaught exception on %s", thread.name)
        defaultHandler.uncaughtException(thread, throwable)
    }
}
