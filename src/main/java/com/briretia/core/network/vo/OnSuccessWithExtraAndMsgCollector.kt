/*
 * Decorates a resource collector. A SUCCESS resource first runs the action on the main dispatcher
 * with its data, extra and message, and then every resource is forwarded unchanged.
 */
package com.briretia.core.network.vo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Like OnSuccessCollector, but the action also receives the response's extra and message.
 */
class OnSuccessWithExtraAndMsgCollector<T>(
    private val collector: FlowCollector<Resource<T>>,
    private val action: suspend (T?, Any?, String?) -> Unit
) : FlowCollector<Resource<T>> {
    private suspend fun emitResponse(response: Resource<T>) {
        if (response.status == Status.SUCCESS) {
            withContext(Dispatchers.Main) {
                action(response.data, response.extra, response.message)
            }
        }
        // This line runs for every status, so wrapping a collector never filters the flow.
        collector.emit(response)
    }

    override suspend fun emit(value: Resource<T>) = emitResponse(value)
}
