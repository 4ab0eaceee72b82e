/*
 * Holds a screen's state in a StateFlow and sends actions, events and common events through shared
 * flows; each send launches an emit in the given scope, so callers need not suspend.
 */
package com.briretia.commonbiz.mvi.base

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RealContainer(
    initialState: ViewState,
    private val scope: CoroutineScope,
) : MviContainer {

    private val stateFlow: MutableStateFlow<ViewState> = MutableStateFlow(initialState)
    /**
     * These flows have no replay or buffer, so an item sent while nothing collects is dropped, and
     * emit waits until every current collector has taken it.
     */
    private val actionFlow: MutableSharedFlow<UiAction> = MutableSharedFlow()
    private val eventFlow: MutableSharedFlow<UiEvent> = MutableSharedFlow()
    private val commonEventFlow: MutableSharedFlow<CommonEvent> = MutableSharedFlow()

    override val actions: SharedFlow<UiAction>
        get() = actionFlow

    override val state: StateFlow<ViewState>
        get() = stateFlow

    override val events: SharedFlow<UiEvent>
        get() = eventFlow

    override val commonEvents: SharedFlow<CommonEvent>
        get() = commonEventFlow

    override fun sendCommonEvent(event: CommonEvent) {
        scope.launch { commonEventFlow.emit(event) }
    }

    override fun sendAction(action: UiAction) {
        scope.launch { actionFlow.emit(action) }
    }

    /**
     * Retries until compareAndSet succeeds, so the reducer runs again whenever another update
     * lands between the read and the write, and it should have no side effects.
     */
    override fun updateState(state: (ViewState) -> ViewState) {
        do {
            val oldState = stateFlow.value
            val newState = state(stateFlow.value)
        } while (!stateFlow.compareAndSet(oldState, newState))
    }

    override fun sendEvent(event: UiEvent) {
        scope.launch { eventFlow.emit(event) }
    }
}
