/*
 * Hands a first-step forgot-passcode challenge to IVSManager and forwards the result to the screen
 * as an IVS message.
 */
package com.briretia.paylater.moudle.main.ui.settings

import androidx.core.os.bundleOf
import com.briretia.commonbiz.router.MessageType
import com.briretia.core.data.SettingOptionsType
import com.briretia.paylater.challenge.IVSManager

internal fun CommonSettingsViewModel.forgotPasscodeStep1Ivs(ivsKey: Any?) {
    sendEvent(SettingsEvent.Loading(false))
    val settingOptionsType: SettingOptionsType? = settingOptionsType()
    // The bundle tags the request with its source and the current settings page name, which is
    // null when no page type is set.
    val ivsData = IVSManager.verify(
        ivsKey,
        bundleOf(
            "FROM" to "FORGET_SECURE_PASSCODE",
            "SETTING_PAGE_ID" to settingOptionsType?.name
        )
    )
    sendEvent(SettingsEvent.ShowMessages(mapOf(ivsData to MessageType.MESSAGE_TYPE_IVS)))
}
