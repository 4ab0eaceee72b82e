/*
 * Handles a delete-account request that asks for verification: starts IVS with the returned value
 * and the settings page id. It gives DeleteAccountVerificationCallback the request's message and
 * code, so a later verification failure reports them. Unlike the passcode flow, loading is not
 * cleared here.
 */
package com.briretia.paylater.moudle.main.ui.settings

import androidx.core.os.bundleOf
import com.briretia.commonbiz.router.MessageType
import com.briretia.paylater.challenge.IVSManager

class TryDeleteAccountVerification(
    private val settingPageIdStr: String,
    private val viewModel: CommonSettingsViewModel,
) : suspend (Any?, String?, String?) -> Unit {
    override suspend fun invoke(value: Any?, code: String?, message: String?) {
        // Hands the challenge to IVS and shows the message it returns
        val msg = IVSManager.verify(
            value,
            bundleOf("SETTING_PAGE_ID" to settingPageIdStr),
            DeleteAccountVerificationCallback(viewModel, message, code)
        )
        viewModel.sendEvent(
            SettingsEvent.ShowMessages(
                mapOf(msg to MessageType.MESSAGE_TYPE_IVS)
            )
        )
    }
}
