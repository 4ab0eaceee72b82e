/*
 * Turns a failed first forgot-passcode step into a settings event or a failure toast, after
 * loading is turned off.
 */
package com.briretia.paylater.moudle.main.ui.settings

import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils

internal fun CommonSettingsViewModel.forgotPasscodeStep1Error(errorCode: String?, errorMessage: String?) {
    sendEvent(SettingsEvent.Loading(false))
    // Any other code shows its message as a toast, and a null message shows nothing.
    when (errorCode) {
        "UNABLE_FORGET_PASSCODE" -> sendEvent(SettingsEvent.UnableForget)
        "ACCOUNT_VERIFY_FAIL_BLOCK" -> sendEvent(SettingsEvent.Blocked(errorMessage, ""))
        else -> errorMessage?.let { ToastUtils.showToast(it, ToastType.FAIL) }
    }
}
