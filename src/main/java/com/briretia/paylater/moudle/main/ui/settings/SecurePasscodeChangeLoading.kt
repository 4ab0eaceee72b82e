/*
 * Turns loading on when a secure passcode change starts.
 */
package com.briretia.paylater.moudle.main.ui.settings

internal fun CommonSettingsViewModel.securePasscodeChangeLoading() {
    sendEvent(SettingsEvent.Loading(true))
}
