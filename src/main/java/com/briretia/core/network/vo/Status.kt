package com.briretia.core.network.vo

/**
 * RUNNING while the request is on its way, then SUCCESS or FAILED; INTERCEPT when a global
 * handler (security verification, KYC entrance) took the error over.
 */
enum class Status {
    SUCCESS,
    FAILED,
    RUNNING,
    INTERCEPT
}
