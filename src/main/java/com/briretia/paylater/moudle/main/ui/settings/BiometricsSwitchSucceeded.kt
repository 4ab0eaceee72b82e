/*
 * Handles a successful biometrics switch. It hides the loading indicator, reports a
 * TurnOnBiometricsResult action with a Success status, shows a toast, and then reloads the
 * settings.
 */
package com.briretia.paylater.moudle.main.ui.settings

import com.briretia.commonbiz.R
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import proto.ActionOuterClass
import proto.EventOuterClass

/**
 * 生物识别开关：成功
 */
internal suspend fun CommonSettingsViewModel.succeedBiometricsSwitch() {
    sendEvent(SettingsEvent.Loading(false))
    sendEvent(
        SettingsEvent.ActionResult(
            action = ActionOuterClass.Action.TurnOnBiometricsResult,
            analytics = ActionCallback(EventOuterClass.StatusMessage.Status.Success)
        )
    )
    // Tells the user biometric login is now off.
    sendEvent(SettingsEvent.Toast(ToastType.FAIL, ResourceUtils.getString(R.string.biometrics_turned_off)))
    // The reload runs only after every event above has been sent, so it is the last step of the
    // success path.
    reloadSettings()
}
