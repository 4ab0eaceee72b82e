/*
 * Start hook for the delete-account request; it only turns loading on.
 */
package com.briretia.paylater.moudle.main.ui.settings

class TryDeleteAccountStart(
    private val viewModel: CommonSettingsViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        viewModel.sendEvent(SettingsEvent.Loading(true))
    }
}
