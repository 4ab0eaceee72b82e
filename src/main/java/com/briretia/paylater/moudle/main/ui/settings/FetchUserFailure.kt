/*
 * Ends the loading state when fetching the user fails, and raises no other event.
 */
package com.briretia.paylater.moudle.main.ui.settings

internal fun CommonSettingsViewModel.fetchUserFailure(throwable: Throwable, errorCode: String?, errorMessage: String?) {
    sendEvent(SettingsEvent.Loading(false))
}
