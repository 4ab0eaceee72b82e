package com.briretia.core.utils

import timber.log.Timber

/** Trace points of the payment steps: each logs (debug) the step that reached it. */
object CoreUtils {
    fun logEmpty() {
        Timber.d("payment step: %s", Throwable().stackTrace.getOrNull(1)?.methodName)
    }

    fun logEmptyFlow() {
        Timber.d("payment flow started: %s", Throwable().stackTrace.getOrNull(1)?.methodName)
    }
}
