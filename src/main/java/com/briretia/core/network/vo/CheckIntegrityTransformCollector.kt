/*
 * Wraps a Resource collector so integrity-check outcomes are reported to AtomeEnvironment as they
 * pass through. A FAILED status reports its code and message, SUCCESS reports a result, and any
 * other status reports nothing.
 */
package com.briretia.core.network.vo

import com.briretia.core.env.AtomeEnvironment
import kotlinx.coroutines.flow.FlowCollector

class CheckIntegrityTransformCollector<T>(
    private val collector: FlowCollector<Resource<T>>
) : FlowCollector<Resource<T>> {
    private suspend fun emitResponse(response: Resource<T>) {
        if (response.status == Status.FAILED) {
            AtomeEnvironment.onIntegrityCheckFailed(response.code, response.message)
        } else if (response.status == Status.SUCCESS) {
            AtomeEnvironment.onIntegrityCheckResult("SUCCESS")
        }
        // Every response is forwarded after the report, whatever its status.
        collector.emit(response)
    }

    override suspend fun emit(value: Resource<T>) = emitResponse(value)
}
