/*
 * After a passcode change succeeds, turns loading off, then emits PasscodeChanged.
 */
package com.briretia.paylater.moudle.main.ui.settings

internal fun CommonSettingsViewModel.securePasscodeChangeSuccess() {
    sendEvent(SettingsEvent.Loading(false))
    sendEvent(SettingsEvent.PasscodeChanged)
}
