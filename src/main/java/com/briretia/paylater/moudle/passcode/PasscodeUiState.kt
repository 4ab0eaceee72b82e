package com.briretia.paylater.moudle.passcode

import com.briretia.commonbiz.mvi.base.ViewState

/**
 * What the passcode screen shows in one mode: its texts, whether the confirm button is shown and
 * enabled (once the passcode is complete), the options row (forgot passcode), the close button
 * and the toolbar.
 */
data class PasscodeUiState(
    val titleText: String,
    val subtitleText: String,
    val confirmText: String = "",
    val isConfirmEnabled: Boolean = false,
    val isConfirmHidden: Boolean = true,
    val isOptionsHidden: Boolean = true,
    val isCloseVisible: Boolean = false,
    val isToolbarVisible: Boolean = true,
) : ViewState
