/*
 * Ends step 2 of biometrics enabling on failure by hiding the loading indicator and showing a
 * failure toast.
 */
package com.briretia.paylater.moudle.main.ui.settings

import com.briretia.commonbiz.R
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType

/**
 * Step2 分支：失败
 */
internal suspend fun CommonSettingsViewModel.failBiometricsEnableStep2(
    message: String?
) {
    sendEvent(SettingsEvent.Loading(false))
    // A null message falls back to the generic try-again string.
    sendEvent(
        SettingsEvent.Toast(
            ToastType.FAIL,
            message ?: ResourceUtils.getString(R.string.something_wrong_try_again)
        )
    )
}
