package com.briretia.paylater.moudle.passcode.module

import androidx.lifecycle.SavedStateHandle
import com.briretia.commonbiz.R
import com.briretia.core.utils.resString
import com.briretia.paylater.moudle.passcode.BasePasscodeViewModel
import com.briretia.paylater.moudle.passcode.PasscodeUiState
import com.briretia.paylater.moudle.passcode.PasscodeVerifyResult
import com.briretia.paylater.moudle.passcode.PasswordRepo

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
        submit(passwordRepo.securePasswordVerify(hmacPasscode(passcode, userId), stageToken)) {
            sendEvent(PasscodeVerifyResult.PasscodeVerifySuccess(it))
        }
    }
}
