package com.briretia.paylater.moudle.main.ui.settings

import com.briretia.commonbiz.router.MessageType
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.utils.ToastType
import proto.ActionOuterClass

/** What [CommonSettingsViewModel] asks its settings page to show or do, once each. */
sealed class SettingsEvent {
    data class Loading(val show: Boolean) : SettingsEvent()

    data class Toast(val toastType: ToastType, val message: String) : SettingsEvent()

    /** Security verifications to run, by the id IVSManager.verify gave each. */
    data class ShowMessages(val messages: Map<String, MessageType>) : SettingsEvent()

    /** An action's result for analytics, with its extra [data]. */
    data class ActionResult(
        val action: ActionOuterClass.Action,
        val analytics: ActionCallback,
        val data: Map<String, String?>? = null,
    ) : SettingsEvent()

    /** The user was fetched again. */
    object Done : SettingsEvent()

    /** The backend lets this device register its biometric key. */
    object BiometricsEnableStep1Done : SettingsEvent()

    /** The device's key is registered: biometric login is on. */
    object BiometricsEnableStep2Done : SettingsEvent()

    object VerificationFailed : SettingsEvent()

    /** The passcode cannot be reset or changed here. */
    object UnableForget : SettingsEvent()

    data class Blocked(val message: String?, val title: String) : SettingsEvent()

    data class ShowError(val message: String, val title: String) : SettingsEvent()

    /** The current passcode is verified: the user may set the new one. */
    object PasscodeChanged : SettingsEvent()

    /** The account has unpaid bills and cannot be deleted. */
    object UnpaidBills : SettingsEvent()
}
