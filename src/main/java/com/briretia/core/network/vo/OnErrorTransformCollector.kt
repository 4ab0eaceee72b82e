/*
 * Forwards every Resource unchanged, first calling the callback with throwable, code and message
 * when the status is FAILED.
 */
package com.briretia.core.network.vo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class OnErrorTransformCollector<T>(
    private val collector: FlowCollector<Resource<T>>,
    private val action: suspend (Throwable?, String?, String?) -> Unit
) : FlowCollector<Resource<T>> {
    private suspend fun emitResponse(response: Resource<T>) {
        if (response.status == Status.FAILED) {
            // This emit suspends until the callback returns on the main dispatcher, so downstream
            // sees the failure only afterwards.
            withContext(Dispatchers.Main) {
                action(response.throwable, response.code, response.message)
            }
        }
        collector.emit(response)
    }

    override suspend fun emit(value: Resource<T>) = emitResponse(value)
}
