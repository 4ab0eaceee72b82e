/*
 * Lists the three inputs a passcode screen sends to BasePasscodeViewModel: a fully typed passcode,
 * a confirm tap carrying the passcode, and a change to whether the confirm button is enabled.
 */
package com.briretia.paylater.moudle.passcode

import com.briretia.commonbiz.mvi.base.UiAction

sealed class PasscodeAction : UiAction {
    data class InputCompleteAction(val passcode: String) : PasscodeAction() {
        override fun toString(): String {
            return "OnInputComplete(passcode=$passcode)"
        }
    }

    data class ConfirmClickAction(val passcode: String) : PasscodeAction() {
        override fun toString(): String {
            return "ConfirmClick(passcode=$passcode)"
        }
    }

    data class UpdateConfirmEnableAction(val isEnable: Boolean) : PasscodeAction() {
        override fun toString(): String {
            return "UpdateConfirmButtonEnable(isEnable=$isEnable)"
        }
    }
}
