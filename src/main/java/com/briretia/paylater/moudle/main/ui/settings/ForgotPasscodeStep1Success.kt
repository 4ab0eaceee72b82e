/*
 * Turns loading off once the first forgot-passcode step returns its OTP response.
 */
package com.briretia.paylater.moudle.main.ui.settings

import com.briretia.commonbiz.network.SendSecurePasscodeForgetOTPResponse

internal fun CommonSettingsViewModel.forgotPasscodeStep1Success(data: SendSecurePasscodeForgetOTPResponse) {
    sendEvent(SettingsEvent.Loading(false))
}
