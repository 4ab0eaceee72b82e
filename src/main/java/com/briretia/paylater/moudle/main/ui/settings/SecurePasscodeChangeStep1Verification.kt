/*
 * Handles a first passcode-change step that asks for verification: clears loading, then starts IVS
 * with the returned value, tagged CHANGE_SECURE_PASSCODE and with no leave dialog.
 * SecurePasscodeChangeListener takes the outcome, and the code and message arguments go unused.
 */
package com.briretia.paylater.moudle.main.ui.settings

import androidx.core.os.bundleOf
import com.briretia.commonbiz.router.MessageType
import com.briretia.paylater.challenge.IVSManager

class SecurePasscodeChangeStep1Verification(
    private val viewModel: CommonSettingsViewModel,
) : suspend (Any?, String?, String?) -> Unit {
    override suspend fun invoke(value: Any?, code: String?, message: String?) {
        viewModel.sendEvent(SettingsEvent.Loading(false))
        // Hands the challenge to IVS and shows the message it returns
        val msg = IVSManager.verify(
            value,
            bundleOf("FROM" to "CHANGE_SECURE_PASSCODE",
                "showLeaveDialog" to false),
            SecurePasscodeChangeListener(viewModel)
        )
        viewModel.sendEvent(SettingsEvent.ShowMessages(mapOf(msg to MessageType.MESSAGE_TYPE_IVS)))
    }
}
