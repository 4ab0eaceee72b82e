/*
 * Passes IVSManager verification errors to the settings view model, which gets UnableForget only
 * when the error map's code equals "ERROR".
 */
package com.briretia.paylater.moudle.main.ui.settings

import com.briretia.paylater.challenge.IVSManager

class SecurePasscodeChangeListener(val model: CommonSettingsViewModel) : IVSManager.VerificationCallback {
    override fun onVerificationError(data: Map<*, *>) {
        val code = data["code"]
        if (code == "ERROR") {
            model.sendEvent(SettingsEvent.UnableForget)
        }
    }
}
