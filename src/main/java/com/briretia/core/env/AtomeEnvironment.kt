package com.briretia.core.env

import timber.log.Timber

/**
 * Process-wide environment state. Requests that go through onCheckIntegrity report the outcome of
 * the server's integrity check here.
 */
object AtomeEnvironment {

    /**
     * The latest integrity check outcome: "SUCCESS", or the error code of the request that failed
     * it; null until a checked request has finished.
     */
    @Volatile
    var integrityCheckResult: String? = null
        private set

    fun onIntegrityCheckResult(result: String) {
        integrityCheckResult = result
    }

    fun onIntegrityCheckFailed(code: String?, message: String?) {
        Timber.w("integrity check failed: code=%s message=%s", code, message)
        integrityCheckResult = code ?: "FAILED"
    }
}
