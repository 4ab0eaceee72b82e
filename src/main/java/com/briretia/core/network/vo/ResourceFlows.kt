package com.briretia.core.network.vo

import callback.TransformFunction
import com.briretia.core.network.data.ApiResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Same pipeline as asFlowResource: RUNNING first, then each response mapped to SUCCESS or
 * FAILED, with thrown errors turned into FAILED (or INTERCEPT) resources.
 */
fun <T> Flow<ApiResponse<T>>.asResource(
    byPassedErrorCodes: Array<String> = arrayOf()
): Flow<Resource<T>> = asFlowResource(byPassedErrorCodes)

fun <T> Flow<ApiResponse<T>>.asResourceFlow(
    byPassedErrorCodes: Array<String> = arrayOf()
): Flow<Resource<T>> = asFlowResource(byPassedErrorCodes)

/** Runs [action] when the request starts, i.e. on the RUNNING resource. */
fun <T> Flow<Resource<T>>.onStart(action: suspend () -> Unit): Flow<Resource<T>> = onRunning(action)

fun <T> Flow<Resource<T>>.onLoading(action: suspend () -> Unit): Flow<Resource<T>> = onRunning(action)

fun <T> Flow<Resource<T>>.onFailure(action: TransformFunction): Flow<Resource<T>> = onError(action)

/**
 * Emits the RUNNING resource that opens a resource flow. The loading resource carries no data, so
 * it fits a collector of any payload type.
 */
suspend fun <T> emitStart(collector: FlowCollector<Resource<T>>) {
    @Suppress("UNCHECKED_CAST")
    (collector as FlowCollector<Resource<Any?>>).emitLoading()
}

/**
 * Hands an upstream error to emitError, which emits a FAILED or INTERCEPT resource without data,
 * so it fits a collector of any payload type.
 */
suspend fun <T> emitCatch(
    byPassedErrorCodes: Array<String>,
    collector: FlowCollector<Resource<T>>,
    cause: Throwable
) {
    @Suppress("UNCHECKED_CAST")
    (collector as FlowCollector<Resource<Any?>>).emitError(cause, byPassedErrorCodes)
}
