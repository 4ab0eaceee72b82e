/*
 * Handles a failed first passcode-change step: clears loading, then shows the message as an error
 * only when one is given.
 */
package com.briretia.paylater.moudle.main.ui.settings

class SecurePasscodeChangeStep1Failure(
    private val viewModel: CommonSettingsViewModel,
) : suspend (Throwable, String?, String?) -> Unit {
    override suspend fun invoke(cause: Throwable, code: String?, message: String?) {
        viewModel.sendEvent(SettingsEvent.Loading(false))
        if (message != null) {
            viewModel.sendEvent(SettingsEvent.ShowError(message, ""))
        }
    }
}
