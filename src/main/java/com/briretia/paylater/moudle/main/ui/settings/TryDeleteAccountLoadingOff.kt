package com.briretia.paylater.moudle.main.ui.settings

import kotlinx.coroutines.flow.FlowCollector

class TryDeleteAccountLoadingOff(
    private val viewModel: CommonSettingsViewModel,
) : suspend FlowCollector<String>.(Throwable) -> Unit {
    /**
     * The collector and the cause go unused; this only clears loading.
     */
    override suspend fun invoke(p1: FlowCollector<String>, cause: Throwable) {
        viewModel.emitEvent(settingsEvent = SettingsEvent.Loading(false))
    }
}
