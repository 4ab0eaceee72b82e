/*
 * Runs at most one permission flow per activity, keyed by the activity's hash code. Repeat calls
 * are ignored while a flow runs, and the entry is cleared before onFinal reports the result. This
 * happens whether the flow finishes or start throws.
 */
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
        // A second call for the same activity while its flow is running returns without ever
        // invoking onFinal.
        if (controllers.containsKey(id)) return
        val flow = factory ?: DefaultFlowFactory()
        val controller = flow.createController(activity, option)
        // Stored while the flow runs; removed when it finishes or start throws.
        controllers[id] = controller
        try {
            controller.start { permission, result ->
                controllers.remove(id)
                onFinal.invoke(permission, result)
            }
        } catch (e: Throwable) {
            controllers.remove(id)
            // A throwing start is reported as the option's permission with a null step result.
            onFinal(option.permission, null)
        }
    }

    class DefaultFlowFactory : PermissionFlowFactory
}
