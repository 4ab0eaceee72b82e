package com.briretia.core.env

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Any item that is not a String throws ClassCastException and ends the flow.
 */
fun sendToServerTransform(tFlow: Flow<Any>): Flow<String> = flow {
    // 调用被 transform 的 collect 方法
    tFlow.collect { result ->
        // 直接发送每个结果
        emit(result as String)
    }
}
