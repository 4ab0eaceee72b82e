package com.briretia.paylater.moudle.passcode.module

import com.briretia.commonbiz.R
import com.briretia.core.utils.resString
import com.briretia.paylater.moudle.passcode.PasscodeNavigation
import com.briretia.paylater.moudle.passcode.PasscodeNewViewModel
import com.briretia.paylater.moudle.passcode.PasscodeScreenConfig

/**
 * Set up for creating a passcode: no forgot-passcode link, and needConfirm is set.
 */
class SecureCreateViewModel :
    PasscodeNewViewModel(
        config =
            PasscodeScreenConfig(
                title = resString(R.string.create_secure_passcode),
                subTitle = resString(R.string.to_better_protect_your_account_6_digi_passcode),
                ctaText = resString(R.string.next),
                showForgotPasscode = false,
                needConfirm = true,
            ),
    ) {
    override fun onPasscodeComplete(passcode: String) {
        // Completion always moves on to the next step. Nothing else is done with the digits here.
        post(PasscodeNavigation.Next)
    }
}
