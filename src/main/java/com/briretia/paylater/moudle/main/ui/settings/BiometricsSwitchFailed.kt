/*
 * Handles a failed biometrics switch. It hides the loading indicator and emits a
 * TurnOnBiometricsResult action that carries a Failure status with the message and code for
 * analytics. It then shows a failure toast.
 */
package com.briretia.paylater.moudle.main.ui.settings

import com.briretia.commonbiz.R
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import proto.ActionOuterClass
import proto.EventOuterClass

/**
 * 生物识别开关：失败
 */
internal suspend fun CommonSettingsViewModel.failBiometricsSwitch(
    code: String?,
    message: String?
) {
    sendEvent(SettingsEvent.Loading(false))
    sendEvent(
        SettingsEvent.ActionResult(
            action = ActionOuterClass.Action.TurnOnBiometricsResult,
            analytics = ActionCallback(EventOuterClass.StatusMessage.Status.Failure, message, code)
        )
    )
    // A null message falls back to the unable-to-turn-on-biometrics string, but the analytics
    // callback above still receives the null message unchanged.
    sendEvent(
        SettingsEvent.Toast(
            ToastType.FAIL,
            message ?: ResourceUtils.getString(R.string.unable_to_turn_on_biometrics)
        )
    )
}
