package com.briretia.commonbiz.permission

import androidx.fragment.app.FragmentActivity
import com.briretia.commonbiz.permission.flow.step.FlowStepResult

class Request {
    private val controllers = mutableMapOf<Int, FlowController>()

    fun doRequest(
        activity: FragmentActivity,
        option: Option,
        factory: PermissionFlowFactory?,
        onFinal: (BasePermission, FlowStepResult?) -> Unit
    ) {
        val id = activity.hashCode()
        // Keyed by activity hash: while a controller is stored, later requests for that activity
        // return without calling onFinal.
        if (controllers.containsKey(id)) return
        val flow = factory ?: DefaultFlowFactory()
        val controller = flow.createController(activity, option)
        try {
            controller.start { permission, result ->
                onFinal.invoke(permission, result)
            }
        } catch (e: Throwable) {
            // A failed start reports the option's own permission with a null result.
            onFinal(option.permission, null)
        }
        // Stored even when start threw.
        controllers[id] = controller
    }

    class DefaultFlowFactory : PermissionFlowFactory
}
