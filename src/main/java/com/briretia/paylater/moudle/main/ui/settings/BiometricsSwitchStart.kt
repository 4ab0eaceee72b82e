/*
 * Shows the loading indicator when a biometrics switch starts.
 */
package com.briretia.paylater.moudle.main.ui.settings

/**
 * 生物识别开关：开始步骤
 */
internal suspend fun CommonSettingsViewModel.startBiometricsSwitch() {
    sendEvent(SettingsEvent.Loading(true))
}
