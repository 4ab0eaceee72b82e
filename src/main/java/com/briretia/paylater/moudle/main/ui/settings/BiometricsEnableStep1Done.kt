/*
 * Hides the loading indicator, then signals that step 1 of biometrics enabling finished.
 */
package com.briretia.paylater.moudle.main.ui.settings

/**
 * Step1 分支：完成步骤
 */
internal suspend fun CommonSettingsViewModel.finishBiometricsEnableStep1() {
    sendEvent(SettingsEvent.Loading(false))
    sendEvent(SettingsEvent.BiometricsEnableStep1Done)
}
