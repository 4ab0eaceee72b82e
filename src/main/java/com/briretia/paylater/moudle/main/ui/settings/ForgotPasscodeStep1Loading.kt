/*
 * Turns loading on when the first forgot-passcode step starts.
 */
package com.briretia.paylater.moudle.main.ui.settings

internal fun CommonSettingsViewModel.forgotPasscodeStep1Loading() {
    sendEvent(SettingsEvent.Loading(true))
}
