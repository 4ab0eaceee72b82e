/*
 * By default createController builds a DefaultFlowController bound to the given activity and event
 * flow. Implementers may override it to supply another controller.
 */
package com.briretia.commonbiz.permission

import androidx.fragment.app.FragmentActivity
import defaultflow.DefaultFlowController
import kotlinx.coroutines.flow.MutableSharedFlow

interface FlowControllerFactory {
    fun createController(
        activity: FragmentActivity,
        events: MutableSharedFlow<Result>?,
    ): FlowController {
        return DefaultFlowController(
            activity,
            events
        )
    }
}
