/*
 * Entry point to permission flows. startFlow must be called before startRequest. It builds a
 * controller from the given factory, or DefaultFactory, and returns the event flow that results
 * arrive on. Each call replaces the controller and creates a new flow.
 */
package com.briretia.commonbiz.permission

import android.util.Base64
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 *
 *  权限流程管理
 *
 * 1. startFlow 开启流程（会创建一个共享的结果Flow供外部使用）
 * 2. startRequest 开启一个流程请求（需要指定一个option）
 */
class PermissionFlow(private val factory: FlowControllerFactory? = null) {
    /**
     * 对应当前的option队列
     */
    private val requests = mutableMapOf<String, Any>()

    /**
     * flow对象
     */
    private var controller: FlowController? = null

    fun startFlow(
        activity: FragmentActivity
    ): SharedFlow<Result> {
        val flowFactory = factory ?: DefaultFactory()
        val events = MutableSharedFlow<Result>()
        controller = flowFactory.createController(activity, events)
        return events
    }

    fun startRequest(
        option: Option
    ): String? {
        // The id encodes hashCode plus the current millisecond as Base64 without line breaks. Two
        // calls within the same millisecond therefore yield the same id.
        val requestId = Base64.encodeToString(
            "${hashCode()}_${System.currentTimeMillis()}".toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )
        if (requests.containsKey(requestId)) return requestId
        // Returns null when startFlow has not been called or when start throws. The id is still
        // returned when start ignores the request because another request is running.
        val result = runCatching {
            controller?.start(
                requestId,
                option
            ) ?: return null
            requestId
        }
        result.exceptionOrNull()?.printStackTrace()
        return result.getOrNull()
    }

    /**
     * 默认的流程提供者
     */
    private class DefaultFactory : FlowControllerFactory
}
