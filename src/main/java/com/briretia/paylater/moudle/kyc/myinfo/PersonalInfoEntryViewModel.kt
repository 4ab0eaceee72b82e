/*
 * Drives a personal-info entry screen that picks a label from an A/B config, starts an
 * authorization through the use case, and then polls for the resulting data while the screen is
 * resumed. The authorization state string is kept in the SavedStateHandle, so it survives process
 * recreation. Its presence is what allows polling, and it re-registers the callback destination
 * with MessageRouter on construction. Resume and Pause gate polling through isResumed and pollJob.
 * Every outcome clears isLoading and sends an effect.
 */
package com.briretia.paylater.moudle.kyc.myinfo

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.mvi.base.AbstractMviViewModel
import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.router.MessageRouter
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PersonalInfoEntryViewModel(
    private val useCase: MyInfoAuthUseCase,
    private val globalConfigUtil: GlobalConfigUtil,
    private val savedStateHandle: SavedStateHandle
) : AbstractMviViewModel<PersonalInfoState, PersonalInfoAction, EnhancedKycEffect>(
    PersonalInfoState()
) {
    /**
     * A non-null value blocks new polls. Only Pause, a new authorization or an Expired result
     * reset it, so after Success, Waiting, Pending or Error a Resume or Refresh does nothing until
     * the next Pause.
     */
    private var pollJob: Job? = null
    private var isResumed = false

    init {
        // A saved pending state means an authorization began before this instance was created, so
        // the callback destination is registered again.
        if (pendingState() != null) {
            MessageRouter.getInstance().put("SINGPASS_CALL_BACK_DESTINATION", "PersonalInfoEntryActivity")
        }
    }

    override fun processAction(uiAction: UiAction) {
        when (val action = uiAction as PersonalInfoAction) {
            PersonalInfoAction.Start -> setupIdLabel()
            is PersonalInfoAction.Authorize -> startAuthorization(action.redirectUrl)
            PersonalInfoAction.Resume -> {
                // The flag is set before polling because startPollingIfNeeded returns early while
                // it is false.
                isResumed = true
                startPollingIfNeeded()
            }

            PersonalInfoAction.Pause -> {
                isResumed = false
                pollJob?.cancel()
                // Nulling the job, not just cancelling it, lets the next Resume pass the pollJob
                // guard and start a fresh poll.
                pollJob = null
                setState { copy(isLoading = false) }
            }

            PersonalInfoAction.Refresh -> startPollingIfNeeded()
        }
    }

    private fun setupIdLabel() {
        val abTestCopywriting = globalConfigUtil.getGlobalConfig()?.branchFlags
        // Only the exact value "Branch A" selects the upload-photo label. A missing config, a
        // missing key or any other value falls back to manual entry.
        val id = if (abTestCopywriting?.get("OCR_First_Test") == "Branch A") {
            R.string.upload_id_photo
        } else {
            R.string.fill_in_manually
        }
        setState { copy(labelRes = id) }
    }

    private fun startAuthorization(redirectUrl: String) {
        // The running poll and the old pending state are dropped first, so no poll can run with
        // the previous authorization's state.
        pollJob?.cancel()
        pollJob = null
        clearPendingState()

        viewModelScope.launch {
            setState { copy(isLoading = true) }
            when (val authResult = useCase.authorize(redirectUrl)) {
                is MyInfoAuthResult.Success -> {
                    setState { copy(isLoading = false) }
                    // The state is saved before the success effect is sent, so that when the
                    // screen returns and sends Resume, pendingState() is non-null and polling
                    // starts.
                    savePendingState(authResult.state)
                    MessageRouter.getInstance().put("SINGPASS_CALL_BACK_DESTINATION", "PersonalInfoEntryActivity")
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.AuthorizationSuccess(authResult.data))
                }

                is MyInfoAuthResult.Failure -> {
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.AuthorizationFailure(authResult.error))
                }

                MyInfoAuthResult.Cancelled -> {
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.AuthorizationCancelled)
                }
            }
        }
    }

    // Polls only while resumed, with a pending authorization and no poll already running.
    private fun startPollingIfNeeded() {
        val state = pendingState() ?: return
        // Both checks run after the state check, so a missing state stops polling even when
        // resumed.
        if (pollJob != null || !isResumed) return

        pollJob = viewModelScope.launch {
            setState { copy(isLoading = true) }
            // Success, Pending and Error clear the pending state, which ends further polling.
            // Waiting and Expired keep it, and Expired also nulls pollJob so a later Resume or
            // Refresh can poll again.
            when (val dataResult = useCase.pollUntilTerminal(state)) {
                is MyInfoDataResult.Success -> {
                    clearPendingState()
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.DataLoaded(dataResult.data))
                }

                MyInfoDataResult.Waiting -> {
                    setState { copy(isLoading = false) }
                }

                MyInfoDataResult.Expired -> {
                    pollJob = null
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.DataPending)
                }

                MyInfoDataResult.Pending -> {
                    clearPendingState()
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.DataNotFound)
                }

                is MyInfoDataResult.Error -> {
                    clearPendingState()
                    setState { copy(isLoading = false) }
                    sendEvent(EnhancedKycEffect.DataFailure(dataResult.error))
                }
            }
        }
    }

    private fun pendingState(): String? {
        // Returns null when the key was never set or has been cleared.
        return savedStateHandle[Companion.PENDING_MY_INFO_STATE_KEY]
    }

    private fun savePendingState(state: String?) {
        savedStateHandle[Companion.PENDING_MY_INFO_STATE_KEY] = state
    }

    private fun clearPendingState() {
        // Clearing stores null under the key, which pendingState() then reads as no pending
        // authorization.
        savePendingState(null)
        MessageRouter.getInstance().remove("SINGPASS_CALL_BACK_DESTINATION")
    }

    companion object {
        private const val PENDING_MY_INFO_STATE_KEY = "pending_my_info_state"
    }

    override fun onCleared() {
        MessageRouter.getInstance().remove("SINGPASS_CALL_BACK_DESTINATION")
        super.onCleared()
    }
}
