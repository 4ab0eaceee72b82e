package com.briretia.core.network.vo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class OnSuccessCollector<T>(
    private val collector: FlowCollector<Resource<T>>,
    private val action: suspend (T?) -> Unit
) : FlowCollector<Resource<T>> {
    private suspend fun emitResponse(response: Resource<T>) {
        // Only SUCCESS triggers the action, on Main, with the data (which may be null).
        if (response.status == Status.SUCCESS) {
            withContext(Dispatchers.Main) {
                action(response.data)
            }
        }
        collector.emit(response)
    }

    override suspend fun emit(value: Resource<T>) = emitResponse(value)
}
