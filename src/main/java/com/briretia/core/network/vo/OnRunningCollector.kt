/*
 * Wraps a downstream resource collector so that a start-of-request side effect runs, while every
 * resource of any status still reaches the wrapped collector.
 */
package com.briretia.core.network.vo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class OnRunningCollector<T>(
    private val collector: FlowCollector<Resource<T>>,
    private val action: suspend () -> Unit
) : FlowCollector<Resource<T>> {
    private suspend fun emitResponse(response: Resource<T>) {
        // Only RUNNING triggers the action, on Main, before the resource is forwarded.
        if (response.status == Status.RUNNING) {
            // The action is awaited here, so the downstream collector sees RUNNING only after the
            // action returns.
            withContext(Dispatchers.Main) {
                action()
            }
        }
        collector.emit(response)
    }

    override suspend fun emit(value: Resource<T>) = emitResponse(value)
}
