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
 * The secure-passcode step of a security verification (IVS_SECURE_PASSCODE): the passcode, hashed
 * with the verified user's id, answers the stage token; a pass carries the next token.
 */
class SecureChallengeViewModel(
    private val passwordRepo: PasswordRepo,
    savedStateHandle: SavedStateHandle,
) : BasePasscodeViewModel(
    PasscodeUiState(
        titleText = resString(R.string.enter_your_secure_passcode),
        subtitleText = "",
        isOptionsHidden = false,
    ),
) {
    private val stageToken: String = savedStateHandle["stage_token"] ?: ""
    private val userId: String? = savedStateHandle["user_id"]

    override fun onInputComplete(passcode: String) {
        viewModelScope.launch {
            passwordRepo.securePasswordVerify(hmacPasscode(passcode, userId), stageToken).asFlowResource()
                .onLoading { sendCommonEvent(CommonEvent.ShowLoading(true)) }
                .onSuccess {
                    clickResultEvent(true)
                    sendEvent(PasscodeVerifyResult.PasscodeVerifySuccess(it))
                }
                .onErrorWithExtra { _, code, message, extra ->
                    clickResultEvent(false, code, message)
                    sendEvent(PasscodeVerifyResult.PasscodeVerifyFailed(code, message, extra))
                }
                .collect()
        }
    }
}
