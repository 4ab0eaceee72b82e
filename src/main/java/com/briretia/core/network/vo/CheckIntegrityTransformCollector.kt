package com.briretia.core.network.vo

import com.briretia.core.env.AtomeEnvironment
import kotlinx.coroutines.flow.FlowCollector

class CheckIntegrityTransformCollector(
    private val collector: FlowCollector<Resource<*>>
) : FlowCollector<Resource<*>> {
    private suspend fun emitResponse(response: Resource<*>) {
        // Only FAILED and SUCCESS are reported; other statuses pass through unreported, and every
        // response is still forwarded.
        if (response.status == Status.FAILED) {
            AtomeEnvironment.onIntegrityCheckFailed(response.code, response.message)
        } else if (response.status == Status.SUCCESS) {
            AtomeEnvironment.onIntegrityCheckResult("SUCCESS")
        }
        collector.emit(response)
    }

    override suspend fun emit(value: Resource<*>) = emitResponse(value)
}
