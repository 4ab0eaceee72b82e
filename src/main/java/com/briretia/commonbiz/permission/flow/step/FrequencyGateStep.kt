/*
 * A flow step that lets the request continue unless the option enables frequency control and the
 * controller for its key refuses. A refusal returns Block, which is reported as NotDetermined.
 */
package com.briretia.commonbiz.permission.flow.step

import androidx.fragment.app.FragmentActivity
import com.briretia.commonbiz.permission.FrequencyControl
import com.briretia.commonbiz.permission.Option
import com.briretia.commonbiz.permission.PermissionStatus

class FrequencyGateStep: BaseStep() {

    override fun doJob(activity: FragmentActivity, option: Option): StepStatus {
        if(!option.getApplyFrequencyControl()) return StepStatus.Done
        val which = FrequencyControl.getController(option.getFrequencyControlKey()).check()
        if (which.isAllowed()) {
            return StepStatus.Done
        } else {
            return StepStatus.Block
        }
    }

    override fun getBlockStatusAsSimple(): PermissionStatus {
        return PermissionStatus.NotDetermined
    }

    override fun name(): String = "FrequencyGateStep"

    /**
     * It always applies, so the gate is decided only inside doJob.
     */
    override fun isMeet(activity: FragmentActivity, option: Option): Boolean = true
}
