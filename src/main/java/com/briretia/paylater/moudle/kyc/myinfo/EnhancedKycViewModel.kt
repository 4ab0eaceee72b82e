/*
 * Runs a KYC screen that starts a MyInfo authorization and then polls for the resulting data while
 * the screen is resumed. The returned state string is kept in the SavedStateHandle under one key,
 * so it survives process recreation. Actions arrive through handleAction. Authorize runs the use
 * case, stores the pending state and registers the callback destination in MessageRouter. Resume
 * and Refresh start a single polling job that turns each polling result into a state change and
 * usually an effect. Pause stops polling, and clearing the pending state also removes the router
 * entry.
 */
package com.briretia.paylater.moudle.kyc.myinfo

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvi.base.AbstractMviViewModel
import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.router.MessageRouter
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EnhancedKycViewModel(
    private val useCase: MyInfoAuthUseCase,
    private val savedStateHandle: SavedStateHandle,
) : AbstractMviViewModel<EnhancedKycState, EnhancedKycAction, EnhancedKycEffect>(
    EnhancedKycState()
) {

    /**
     * Only Resume and Pause change this, so a Refresh while paused never starts a poll.
     */
    private var isPollingEnabled: Boolean = false
    /**
     * Non-null while a poll is running; startPollingIfNeeded checks it so that at most one poll
     * runs at a time.
     */
    private var pollingJob: Job? = null

    init {
        // Route the Singpass callback back to this Activity while a MyInfo state is pending.
        if (getPendingMyInfoState() != null) {
            MessageRouter.getInstance().put("SINGPASS_CALL_BACK_DESTINATION", "EnhancedKycActivity")
        }
    }

    override fun onCleared() {
        // Removes the callback routing when the ViewModel goes away, whether or not a state is
        // still pending.
        MessageRouter.getInstance().remove("SINGPASS_CALL_BACK_DESTINATION")
        super.onCleared()
    }

    override fun processAction(uiAction: UiAction) {
        when (val action = uiAction as EnhancedKycAction) {
            is EnhancedKycAction.Authorize -> startAuthorization(action.redirectUrl)
            EnhancedKycAction.Resume -> {
                isPollingEnabled = true
                startPollingIfNeeded()
            }
            EnhancedKycAction.Pause -> {
                isPollingEnabled = false
                pollingJob?.cancel()
                pollingJob = null
                // Loading is reset here because the cancelled job will not reach its own setState.
                setState { copy(isLoading = false) }
            }
            EnhancedKycAction.Refresh -> startPollingIfNeeded()
        }
    }

    private fun startAuthorization(redirectUrl: String) {
        // A new authorization replaces any earlier one, so the old poll and stored state are
        // dropped before the request is made.
        pollingJob?.cancel()
        pollingJob = null
        clearPendingState()
        viewModelScope.launch {
            setState { copy(isLoading = true) }
            when (val result = useCase.authorize(redirectUrl)) {
                is MyInfoAuthResult.Success -> {
                    savePendingState(result.state)
                    MessageRouter.getInstance().put("SINGPASS_CALL_BACK_DESTINATION", "EnhancedKycActivity")
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.AuthorizationSuccess(result.data))
                }
                is MyInfoAuthResult.Failure -> {
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.AuthorizationFailure(result.error))
                }
                MyInfoAuthResult.Cancelled -> {
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.AuthorizationCancelled)
                }
            }
        }
    }

    private fun startPollingIfNeeded() {
        // The checks run in order: no stored state means nothing to poll, and then an existing job
        // or a paused screen skips starting another. For example, Resume after a successful
        // Authorize with state "s" and no job starts polling "s".
        val state = getPendingMyInfoState() ?: return
        if (pollingJob != null) return
        if (!isPollingEnabled) return

        pollingJob = viewModelScope.launch {
            setState { copy(isLoading = true) }
            when (val result = useCase.pollUntilTerminal(state)) {
                is MyInfoDataResult.Success -> {
                    clearPendingState()
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.DataLoaded(result.data))
                }
                is MyInfoDataResult.Error -> {
                    clearPendingState()
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.DataFailure(result.error))
                }
                // The stored state is left as it is, so a later Refresh can poll again.
                MyInfoDataResult.Waiting -> {
                    pollingJob = null
                    setState { copy(isLoading = false) }
                }
                MyInfoDataResult.Pending -> {
                    clearPendingState()
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.DataNotFound)
                }
                MyInfoDataResult.Expired -> {
                    // Keeps the pending state so polling can be started again.
                    pollingJob = null
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.DataPending)
                }
            }
        }
    }

    private fun savePendingState(state: String?) {
        // Writing null here is how clearPendingState discards the stored state.
        savedStateHandle["pending_my_info_state"] = state
    }

    private fun getPendingMyInfoState(): String? {
        return savedStateHandle["pending_my_info_state"]
    }

    private fun clearPendingState() {
        savePendingState(null)
        MessageRouter.getInstance().remove("SINGPASS_CALL_BACK_DESTINATION")
    }
}
