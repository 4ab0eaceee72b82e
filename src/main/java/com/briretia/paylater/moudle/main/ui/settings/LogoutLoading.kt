/*
 * Turns the loading state on when logout begins.
 */
package com.briretia.paylater.moudle.main.ui.settings

internal fun CommonSettingsViewModel.logoutLoading() {
    sendEvent(SettingsEvent.Loading(true))
}
