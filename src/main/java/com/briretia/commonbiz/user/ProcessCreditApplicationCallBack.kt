package com.briretia.commonbiz.user

/** Told how a credit application's submission is going, on the main thread. */
interface ProcessCreditApplicationCallBack {
    fun onRunning()

    fun onSuccess()

    fun onFailed()
}
