package com.briretia.paylater.moudle.kyc

import android.app.Activity
import com.briretia.paylater.moudle.kyc.task.FlowData
import flowengine.FlowEngine

/** Moves a KYC flow on from its current page. */
object KYCFlowManager {
    /** Opens the page after [activity]'s in [flowEngine]; false when it was the flow's last page. */
    fun nextPage(flowEngine: FlowEngine<FlowData>, activity: Activity): Boolean = flowEngine.navigate()
}
