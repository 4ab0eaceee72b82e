package com.briretia.paylater.challenge.task

/** How a task that a screen runs ended: done, or failed with the backend's code and message. */
interface TaskCallback {
    fun onSuccess()

    fun onFail(errCode: String?, message: String?)
}
