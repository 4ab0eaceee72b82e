package com.briretia.paylater.moudle.passcode.module

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvi.base.CommonEvent
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.resString
import com.briretia.paylater.moudle.passcode.BasePasscodeViewModel
import com.briretia.paylater.moudle.passcode.PasscodeUiState
import com.briretia.paylater.moudle.passcode.PasscodeVerifyResult
import com.briretia.paylater.moudle.passcode.PasswordRepo
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * The re-type step of a new passcode: an entry that differs from the first one ("password") is
 * refused and the screen closes, so the passcode is created again; a matching one is stored with
 * the backend, hashed with the user's id.
 */
class SecureReTypeViewModel(
    private val passwordRepo: PasswordRepo,
    savedStateHandle: SavedStateHandle,
) : BasePasscodeViewModel(
    PasscodeUiState(
        titleText = resString(R.string.confirm_your_secure_passcode),
        subtitleText = resString(R.string.please_retype_your_passcode_to_confirm),
        isCloseVisible = true,
    ),
) {
    private val firstEntry: String? = savedStateHandle["password"]
    private val userId: String? = savedStateHandle["user_id"]

    override fun onInputComplete(passcode: String) {
        if (passcode != firstEntry) {
            sendEvent(PasscodeVerifyResult.PasscodeVerifyFailed(null, resString(R.string.passcode_does_not_match_create_again), null))
            // The screen closes on Loading, back to the create step.
            sendEvent(PasscodeVerifyResult.Loading)
            return
        }
        viewModelScope.launch {
            passwordRepo.createSecurePasscode(hmacPasscode(passcode, userId)).asFlowResource()
                .onLoading { sendCommonEvent(CommonEvent.ShowLoading(true)) }
                .onSuccess {
                    sendCommonEvent(CommonEvent.ShowLoading(false))
                    clickResultEvent(true)
                    sendEvent(PasscodeVerifyResult.Finished)
                }
                .onErrorWithExtra { _, code, message, extra ->
                    clickResultEvent(false, code, message)
                    sendEvent(PasscodeVerifyResult.PasscodeVerifyFailed(code, message, extra))
                }
                .collect()
        }
    }
}
