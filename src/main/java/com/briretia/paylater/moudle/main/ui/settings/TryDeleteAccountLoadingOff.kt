package com.briretia.paylater.moudle.main.ui.settings

import com.briretia.core.network.vo.Resource
import kotlinx.coroutines.flow.FlowCollector

class TryDeleteAccountLoadingOff(
    private val viewModel: CommonSettingsViewModel,
) : suspend (FlowCollector<Resource<Any>>, Throwable?) -> Unit {
    /**
     * Runs when the request ends, however it ends. The collector and the cause go unused; this
     * only clears loading.
     */
    override suspend fun invoke(collector: FlowCollector<Resource<Any>>, cause: Throwable?) {
        viewModel.sendEvent(SettingsEvent.Loading(false))
    }
}
