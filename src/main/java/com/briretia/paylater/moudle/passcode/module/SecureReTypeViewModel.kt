package com.briretia.paylater.moudle.passcode.module

import androidx.lifecycle.SavedStateHandle
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvi.base.CommonEvent
import com.briretia.core.utils.resString
import com.briretia.paylater.moudle.passcode.BasePasscodeViewModel
import com.briretia.paylater.moudle.passcode.PasscodeUiState
import com.briretia.paylater.moudle.passcode.PasscodeVerifyResult
import com.briretia.paylater.moudle.passcode.PasswordRepo

/**
 * The re-type step of a new passcode: an entry that differs from the first one ("password") is
 * refused and the screen closes, so the passcode is created again; a matching one is stored with
 * the backend, hashed with the user's id: as the user's passcode, or in place of the old one, after
 * the verification of a forgotten one ("password_from" secure_password_forget) or of a change from
 * the settings page (secure_password_change).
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
    private val from: String? = savedStateHandle["password_from"]
    private val phoneNumber: String? = savedStateHandle["phone_number"]

    override fun onInputComplete(passcode: String) {
        if (passcode != firstEntry) {
            sendEvent(PasscodeVerifyResult.PasscodeVerifyFailed(null, resString(R.string.passcode_does_not_match_create_again), null))
            // The screen closes on Loading, back to the create step.
            sendEvent(PasscodeVerifyResult.Loading)
            return
        }
        val hash = hmacPasscode(passcode, userId)
        val request = when (from) {
            "secure_password_forget" -> passwordRepo.forgetSecurePasscode(phoneNumber, userId, hash)
            "secure_password_change" -> passwordRepo.changeSecurePasscodeStep2(hash)
            else -> passwordRepo.createSecurePasscode(hash)
        }
        submit(request) {
            sendCommonEvent(CommonEvent.ShowLoading(false))
            sendEvent(PasscodeVerifyResult.Finished)
        }
    }
}
