package com.briretia.commonbiz.mvi.base

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ToastUtils
import kotlin.reflect.KProperty1
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * A view model in the MVI style: the screen sends actions, the view model reduces them into a new
 * state [S] and sends one-off events [E], all through its [MviContainer].
 */
abstract class AbstractMviViewModel<S : ViewState, A : UiAction, E : UiEvent>(initialState: S) : ViewModel() {
    val container: MviContainer = RealContainer(initialState, viewModelScope)

    @Suppress("UNCHECKED_CAST")
    val uiState: StateFlow<S>
        get() = container.state as StateFlow<S>

    init {
        @Suppress("UNCHECKED_CAST")
        viewModelScope.launch { container.actions.collect { processAction(it as A) } }
    }

    fun sendAction(action: A) = container.sendAction(action)

    protected abstract fun processAction(uiAction: UiAction)

    @Suppress("UNCHECKED_CAST")
    protected fun setState(reduce: S.() -> S) = container.updateState { (it as S).reduce() }

    protected fun sendEvent(event: E) = container.sendEvent(event)

    protected fun sendCommonEvent(event: CommonEvent) = container.sendCommonEvent(event)
}

/** Runs [block] with each state while [owner] is at least started. */
fun <S : ViewState> AbstractMviViewModel<S, *, *>.collectUiState(owner: LifecycleOwner, block: (S) -> Unit) {
    owner.lifecycleScope.launch {
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) { uiState.collect { block(it) } }
    }
}

/**
 * Runs [block] with each one-off event while [owner] is at least started; the events every screen
 * shows the same way ([CommonEvent]: toasts, the loading indicator, analytics) are handled here.
 */
fun <E : UiEvent> AbstractMviViewModel<*, *, E>.collectUiEvent(owner: LifecycleOwner, block: (E) -> Unit) {
    owner.lifecycleScope.launch {
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            launch { container.commonEvents.collect { it.handle() } }
            @Suppress("UNCHECKED_CAST")
            container.events.collect { block(it as E) }
        }
    }
}

private fun CommonEvent.handle() = when (this) {
    is CommonEvent.ShowToast -> ToastUtils.showToast(toastMessage, toastType)
    is CommonEvent.ShowToastWithResourceId -> ToastUtils.showToastRes(resId, toastType)
    is CommonEvent.ShowLoading -> if (show) LoadingUtils.showLoading() else LoadingUtils.hideLoading()
    is CommonEvent.PostEvent ->
        AnalyticsTracker.track(action, location, status, extraMap?.entries?.associate { "${it.key}" to it.value }, immediately)
}

/** Runs [block] with one property of the state, each time it changes, while [owner] is started. */
fun <S : ViewState, T> AbstractMviViewModel<S, *, *>.flowOn(owner: LifecycleOwner, property: KProperty1<S, T>, block: (T) -> Unit) {
    owner.lifecycleScope.launch {
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            uiState.map { property.get(it) }.distinctUntilChanged().collect { block(it) }
        }
    }
}
