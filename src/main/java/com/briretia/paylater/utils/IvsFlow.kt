package com.briretia.paylater.utils

import com.briretia.core.network.vo.Resource
import com.briretia.core.network.vo.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * Takes out of this request's flow the failure that asks for a security verification
 * (NEED_SECURITY_VERIFICATION): [action] gets its extra (the verification), code and message on
 * the main thread, and the failure goes no further. Everything else passes on.
 */
fun <T> Flow<Resource<T>>.ivsFlow(action: suspend (Any?, String?, String?) -> Unit): Flow<Resource<T>> = flow {
    this@ivsFlow.collect {
        if (it.status == Status.FAILED && it.code == "NEED_SECURITY_VERIFICATION") {
            withContext(Dispatchers.Main) { action(it.extra, it.code, it.message) }
        } else {
            emit(it)
        }
    }
}
