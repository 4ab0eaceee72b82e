package com.briretia.core.service

/**
 * The device's mobile services (push, app instance id), behind one interface so the app does not
 * depend on one vendor's SDK.
 */
interface IMobileService {
    fun initialize()

    /** Hands the app instance id to [callback], or null when the services cannot give one. */
    fun getAppInstanceId(callback: (String?) -> Unit)

    /** Hands a caught exception to the crash reporting. */
    fun reportException(throwable: Throwable)
}
