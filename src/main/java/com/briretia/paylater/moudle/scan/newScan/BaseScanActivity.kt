package com.briretia.paylater.moudle.scan.newScan

import android.graphics.Color
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.databinding.ViewDataBinding
import com.briretia.commonbiz.mvi.base.AbstractMviViewModel
import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.commonbiz.mvi.base.collectUiEvent
import com.briretia.commonbiz.mvvm.base.BaseBindingActivity

/**
 * A scan screen on its MVI view model: the screen [dispatch]es actions, reads the state in
 * [observerUiState] and gets each one-off event in [handleEvent]. It draws under the status bar
 * and hears the window insets in [onApplyWindowInsets].
 */
abstract class BaseScanActivity<B : ViewDataBinding, E : UiEvent, VM : AbstractMviViewModel<*, *, E>> :
    BaseBindingActivity<B>() {

    abstract val viewModel: VM

    abstract fun handleEvent(event: E)

    protected open fun observerUiState() {}

    override fun initView() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets -> onApplyWindowInsets(v, insets) }
        observerUiState()
        viewModel.collectUiEvent(this) { handleEvent(it) }
    }

    protected fun dispatch(action: UiAction) = viewModel.container.sendAction(action)

    /** A transparent status bar; [dark] gives it light icons for a dark page. */
    protected fun setStatusBarDark(dark: Boolean) {
        window.statusBarColor = Color.TRANSPARENT
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !dark
    }

    protected open fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat = windowInsets
}
