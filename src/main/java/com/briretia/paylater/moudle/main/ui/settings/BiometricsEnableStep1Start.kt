/*
 * Starts step 1 of biometrics enabling by showing the loading indicator, and does nothing else.
 */
package com.briretia.paylater.moudle.main.ui.settings

/**
 * Step1 分支：开始步骤
 *
 * CommonSettingsViewModel.biometricsEnableStep1 的分支逻辑。
 */
internal suspend fun CommonSettingsViewModel.startBiometricsEnableStep1() {
    sendEvent(SettingsEvent.Loading(true))
}
