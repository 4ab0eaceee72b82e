/*
 * Decorates a resource collector. A SUCCESS resource first runs the action on the main dispatcher,
 * and then every resource goes on to the wrapped collector unchanged.
 */
package com.briretia.core.network.vo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Like OnSuccessCollector, but the action also receives the response's code and message.
 */
class OnSuccessWithMsgCollector<T>(
    private val collector: FlowCollector<Resource<T>>,
    private val action: suspend (T?, String?, String?) -> Unit
) : FlowCollector<Resource<T>> {
    private suspend fun emitResponse(response: Resource<T>) {
        if (response.status == Status.SUCCESS) {
            withContext(Dispatchers.Main) {
                // Code and message are both String?, so only this argument order tells them apart.
                action(response.data, response.code, response.message)
            }
        }
        collector.emit(response)
    }

    override suspend fun emit(value: Resource<T>) = emitResponse(value)
}
