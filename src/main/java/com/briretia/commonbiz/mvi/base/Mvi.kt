package com.briretia.commonbiz.mvi.base

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** What a screen shows, as one immutable value. */
interface ViewState

/** Something the user did that the view model acts on. */
interface UiAction

/** A one-off message from the view model to its screen (navigate, show an error). */
interface UiEvent

/** Holds a screen's state and carries its actions and events. */
interface MviContainer {
    val actions: SharedFlow<UiAction>
    val state: StateFlow<ViewState>
    val events: SharedFlow<UiEvent>
    val commonEvents: SharedFlow<CommonEvent>

    fun sendCommonEvent(event: CommonEvent)

    fun sendAction(action: UiAction)

    fun updateState(state: (ViewState) -> ViewState)

    fun sendEvent(event: UiEvent)
}
