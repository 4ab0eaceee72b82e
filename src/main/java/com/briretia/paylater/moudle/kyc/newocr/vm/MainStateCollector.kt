/*
 * Passes each MainState from the main machine's flow to CameraViewModel. The UI main state is set
 * before the model handles the state, so the UI already reflects it during handling.
 */
package com.briretia.paylater.moudle.kyc.newocr.vm

import com.briretia.paylater.moudle.kyc.newocr.statemachine.MainState
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class MainStateCollector(private val model: CameraViewModel) : FlowCollector<MainState> {
    override suspend fun emit(value: MainState) {
        handleMainState(value)
    }

    suspend fun handleMainState(state: MainState) {
        model.setUiMainState(state)
        Timber.a("handleStateMachineState mainMachine state: " + state.javaClass.simpleName)
        model.handleMainMachineState(state)
    }

}
