/*
 * Passes each SubState from the front machine's flow to CameraViewModel. The UI front state is set
 * before the model handles the state, so the UI already reflects it during handling.
 */
package com.briretia.paylater.moudle.kyc.newocr.vm

import com.briretia.paylater.moudle.kyc.newocr.statemachine.SubState
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class FrontStateCollector(private val model: CameraViewModel) : FlowCollector<SubState> {
    override suspend fun emit(value: SubState) {
        handleFrontState(value)
    }

    suspend fun handleFrontState(state: SubState) {
        model.setUiFrontState(state)
        Timber.a("handleStateMachineState frontMachine state: " + state.javaClass.simpleName)
        model.handleFrontMachineState(state)
    }
}
