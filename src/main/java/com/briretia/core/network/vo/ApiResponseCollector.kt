/*
 * Converts each raw ApiResponse emitted into it into a Resource through ResponseMapper, then
 * forwards that Resource to the wrapped collector.
 */
package com.briretia.core.network.vo

import com.briretia.core.network.data.ApiResponse
import kotlinx.coroutines.flow.FlowCollector
import mapping.ResponseMapper

class ApiResponseCollector<T>(
    private val collector: FlowCollector<Resource<T>>
) : FlowCollector<ApiResponse<T>> {
    private suspend fun emitResponse(response: ApiResponse<T>) {
        collector.emit(ResponseMapper.toResource(response))
    }

    override suspend fun emit(value: ApiResponse<T>) = emitResponse(value)
}
