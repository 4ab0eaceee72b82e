/*
 * Tracks one ID photo side through Default, Uploading and Completed. refreshState picks a resolver
 * by the current state, stores the result in stateFlow and returns it, while setState overwrites
 * the state directly. Only from Default can a file path move the side into Uploading; from
 * Uploading or Completed, a photo that is not valid drops back to Default.
 */
package com.briretia.paylater.moudle.kyc.newocr.statemachine

import com.briretia.commonbiz.user.IcPhoto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PhotoStateMachine {
    private val mutableState = MutableStateFlow<SubState>(SubState.Default())
    val stateFlow: StateFlow<SubState> = mutableState.asStateFlow()

    private fun resolveInitialState(
        photoData: IcPhoto?,
        filePath: String?,
    ): SubState =
        when {
            // A valid photo beats a pending file path, so having both present gives Completed.
            photoData?.isValid() == true -> SubState.Completed()
            filePath != null -> SubState.Uploading()
            else -> SubState.Default()
        }

    private fun resolveValidatedState(photoData: IcPhoto?): SubState =
        when {
            photoData?.isValid() == true -> SubState.Completed()
            else -> SubState.Default()
        }

    private fun resolveAfterUploadState(photoData: IcPhoto?): SubState =
        when {
            photoData?.isValid() == true -> SubState.Completed()
            else -> SubState.Default()
        }

    /**
     * The result depends on the stored state, so repeated calls with the same arguments can
     * differ. With only a file path, Default goes to Uploading, and the next call then gives
     * Default.
     */
    fun refreshState(
        photoData: IcPhoto?,
        filePath: String?,
    ): SubState {
        val currentState = mutableState.value
        val newState =
            when (currentState) {
                is SubState.Default -> resolveInitialState(photoData, filePath)
                is SubState.Uploading -> resolveAfterUploadState(photoData)
                is SubState.Completed -> resolveValidatedState(photoData)
            }

        if (newState != mutableState.value) {
            mutableState.value = newState
        }
        return newState
    }

    fun setState(state: SubState) {
        mutableState.value = state
    }
}
