package com.briretia.paylater.challenge.task

import com.briretia.commonbiz.mvvm.base.FlowEngine

/** Whether a flow reference names a running security verification (IVS), whose pages close together. */
object ChallengeFlowChecker {
    fun isChallengeFlow(flowReferenceId: String): Boolean = FlowEngine.isRunning(flowReferenceId)
}
