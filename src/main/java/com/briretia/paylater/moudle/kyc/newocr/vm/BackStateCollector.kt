/*
 * Passes each SubState from the back machine's flow to CameraViewModel. The UI back state is set
 * before the model handles the state, so the UI already reflects it during handling.
 */
package com.briretia.paylater.moudle.kyc.newocr.vm

import com.briretia.paylater.moudle.kyc.newocr.statemachine.SubState
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class BackStateCollector(private val model: CameraViewModel) : FlowCollector<SubState> {
    override suspend fun emit(value: SubState) {
        handleBackState(value)
    }

    suspend fun handleBackState(state: SubState) {
        model.setUiBackState(state)
        Timber.a("handleStateMachineState backMachine state: " + state.javaClass.simpleName)
        model.handleBackMachineState(state)
    }
}
