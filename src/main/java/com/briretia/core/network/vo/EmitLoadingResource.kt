/*
 * Emits a loading Resource with both arguments null.
 */
package com.briretia.core.network.vo

import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<Resource<Any?>>.emitLoading() {
    emit(Resource.loading(null, null))
}
