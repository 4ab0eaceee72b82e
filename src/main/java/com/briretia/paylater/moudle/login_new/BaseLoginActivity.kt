package com.briretia.paylater.moudle.login_new

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.briretia.commonbiz.mvi.base.AbstractMviViewModel
import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.commonbiz.mvi.base.collectUiEvent
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity

/**
 * A sign-in screen in the MVI style: [observeUiState] ties its views to the view model's state,
 * and the view model's events reach [onEvent] while the screen is started.
 */
abstract class BaseLoginActivity<B : ViewDataBinding, E : UiEvent, VM : AbstractMviViewModel<*, *, E>> : BaseBindingActivity<B>() {
    abstract val viewModel: VM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onRestoreState(savedInstanceState)
        observeUiState()
        viewModel.collectUiEvent(this) { onEvent(it) }
    }

    abstract fun onEvent(event: UiEvent)

    abstract fun observeUiState()

    abstract fun onRestoreState(savedInstanceState: Bundle?)
}
