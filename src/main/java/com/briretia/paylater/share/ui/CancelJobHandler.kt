/*
 * Adapts a Job into a cancellation handler that cancels it for any cause.
 */
package com.briretia.paylater.share.ui

import kotlinx.coroutines.Job

internal class CancelJobHandler(
    private val job: Job
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        job.cancel()
    }
}
