/*
 * Shows the loading indicator when step 2 of biometrics enabling starts.
 */
package com.briretia.paylater.moudle.main.ui.settings

/**
 * Step2 分支：开始步骤
 */
internal suspend fun CommonSettingsViewModel.startBiometricsEnableStep2() {
    sendEvent(SettingsEvent.Loading(true))
}
