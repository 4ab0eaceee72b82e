/*
 * Forwards every Resource to the wrapped collector. For a FAILED one it first runs the callback on
 * the main dispatcher with its throwable, code, message and extra.
 */
package com.briretia.core.network.vo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class OnErrorWithExtraTransformCollector<T>(
    private val collector: FlowCollector<Resource<T>>,
    private val action: suspend (Throwable?, String?, String?, Any?) -> Unit
) : FlowCollector<Resource<T>> {
    private suspend fun emitResponse(response: Resource<T>) {
        if (response.status == Status.FAILED) {
            withContext(Dispatchers.Main) {
                action(response.throwable, response.code, response.message, response.extra)
            }
        }
        // Forwarding waits for the callback, so an exception thrown by the callback keeps this
        // response from reaching downstream.
        collector.emit(response)
    }

    override suspend fun emit(value: Resource<T>) {
        emitResponse(value)
    }
}
