package com.briretia.paylater.moudle.passcode.module

import com.briretia.commonbiz.R
import com.briretia.core.utils.resString
import com.briretia.paylater.moudle.passcode.BasePasscodeViewModel
import com.briretia.paylater.moudle.passcode.PasscodeUiState
import com.briretia.paylater.moudle.passcode.PasscodeVerifyResult

/**
 * Set up for creating a passcode: no forgot-passcode link, and the confirm button is shown.
 */
class SecureCreateViewModel :
    BasePasscodeViewModel(
        uiState =
            PasscodeUiState(
                titleText = resString(R.string.create_secure_passcode),
                subtitleText = resString(R.string.to_better_protect_your_account_6_digi_passcode),
                confirmText = resString(R.string.next),
                isOptionsHidden = true,
                isConfirmHidden = false,
            ),
    ) {
    override fun onPasscodeConfirmed(passcode: String) {
        // Completion always moves on to the next step (the screen opens the re-type step on
        // Cancelled). Nothing else is done with the digits here.
        sendEvent(PasscodeVerifyResult.Cancelled)
    }
}
