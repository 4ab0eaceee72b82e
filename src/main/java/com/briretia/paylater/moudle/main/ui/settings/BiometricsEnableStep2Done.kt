/*
 * Hides the loading indicator, then signals that step 2 of biometrics enabling finished.
 */
package com.briretia.paylater.moudle.main.ui.settings

/**
 * Step2 分支：完成步骤
 */
internal suspend fun CommonSettingsViewModel.finishBiometricsEnableStep2() {
    sendEvent(SettingsEvent.Loading(false))
    sendEvent(SettingsEvent.BiometricsEnableStep2Done)
}
