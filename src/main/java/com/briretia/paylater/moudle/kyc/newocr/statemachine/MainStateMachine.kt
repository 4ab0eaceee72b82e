/*
 * Derives one overall screen state from the front and back photo machines. refreshMainState first
 * advances both sub-machines with the latest data, then ranks their results and publishes the
 * outcome through mainStateFlow, which starts as NoPermission. updateMainState lets callers set a
 * state directly, still subject to the permission check.
 */
package com.briretia.paylater.moudle.kyc.newocr.statemachine

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import permission.PermissionManager
import timber.log.Timber

class MainStateMachine(
    val frontMachine: PhotoStateMachine,
    val backMachine: PhotoStateMachine,
) {
    private val mutableMainState =
        MutableStateFlow<MainState>(MainState.NoPermission())
    val mainStateFlow: StateFlow<MainState> = mutableMainState.asStateFlow()

    /**
     * When requiresBackPhoto is false, only a valid front photo counts. When it is true, both
     * photos must be valid, so a missing or invalid back photo keeps the data incomplete.
     */
    private fun isDataComplete(data: StateMachineData): Boolean {
        val frontValid = !data.requiresBackPhoto && data.icFrontPhoto?.isValid() == true

        val bothValid =
            data.requiresBackPhoto &&
                data.icFrontPhoto?.isValid() == true &&
                data.icBackPhoto?.isValid() == true

        return frontValid || bothValid
    }

    fun refreshMainState(data: StateMachineData) {
        val frontState = frontMachine.refreshState(data.icFrontPhoto, data.frontFilePath)
        val backState = backMachine.refreshState(data.icBackPhoto, data.backFilePath)

        val mainState =
            when {
                // Order matters here: an upload on either side wins over completion and
                // permission. For example, a valid front with the back still Uploading yields
                // Pending.
                frontState is SubState.Uploading || backState is SubState.Uploading -> {
                    MainState.Pending()
                }
                isDataComplete(data) -> {
                    MainState.Completed()
                }
                // Reached only when nothing is uploading and the data is incomplete.
                PermissionManager.hasPermission() -> {
                    MainState.Active()
                }
                else -> {
                    MainState.NoPermission()
                }
            }

        Timber.d(
            "doAction---: mainState: " +
                "${mainState::class.java.simpleName} frontState: " +
                "${frontState::class.java.simpleName} backState: " +
                "${backState::class.java.simpleName}",
        )
        mutableMainState.value = mainState
    }

    /**
     * The permission check overrides the caller's choice, so without permission any requested
     * state becomes NoPermission.
     */
    fun updateMainState(state: MainState) {
        mutableMainState.value =
            if (!PermissionManager.hasPermission()) MainState.NoPermission() else state
    }
}
