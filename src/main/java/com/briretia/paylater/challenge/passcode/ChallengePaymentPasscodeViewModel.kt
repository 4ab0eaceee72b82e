package com.briretia.paylater.challenge.passcode

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvi.base.AbstractMviViewModel
import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.commonbiz.mvi.base.ViewState
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.ToastType
import com.briretia.paylater.moudle.passcode.PasswordRepo
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.EventOuterClass.StatusMessage.Status

/**
 * The payment-passcode step of a security verification (IVS_PAYMENT_PASSWORD_BOTTOM_SHEET): the
 * passcode answers the stage token. A pass puts the next token into the verification's extras and
 * moves it on; a wrong passcode shows the backend's explanation (attempts left) on the sheet.
 */
class ChallengePaymentPasscodeViewModel(
    private val passwordRepo: PasswordRepo,
) : AbstractMviViewModel<PasscodeUiState, PasscodeAction, PasscodeEvent>(PasscodeUiState()) {

    override fun processAction(uiAction: UiAction) {
        when (val action = uiAction as PasscodeAction) {
            is PasscodeAction.Verify -> verify(action.passcode, action.token)
        }
    }

    private fun verify(passcode: String, token: String?) {
        setState { copy(showError = false, shouldClose = false) }
        viewModelScope.launch {
            passwordRepo.passwordVerify(token.orEmpty(), passcode).asFlowResource()
                .onLoading { sendEvent(PasscodeEvent.Loading(true)) }
                .onSuccess {
                    sendEvent(PasscodeEvent.Loading(false))
                    sendEvent(PasscodeEvent.Keyboard(false))
                    sendEvent(PasscodeEvent.Track(ActionOuterClass.Action.IVSVerifyResult, ActionCallback(Status.Success)))
                    ((it as? Map<*, *>)?.get("token") as? String)?.let { next ->
                        sendEvent(PasscodeEvent.UpdateExtras(bundleOf("token" to next)))
                    }
                    sendEvent(PasscodeEvent.Finish)
                }
                .onErrorWithExtra { _, code, message, extra ->
                    sendEvent(PasscodeEvent.Loading(false))
                    sendEvent(PasscodeEvent.Track(ActionOuterClass.Action.IVSVerifyResult, ActionCallback(Status.Failure, message, code)))
                    when (code) {
                        "TOKEN_EXPIRED", "ACCOUNT_VERIFY_FAIL_BLOCK" -> sendEvent(PasscodeEvent.Fail(message))
                        "PAYMENT_PASSWORD_INCORRECT_BLOCK" -> sendEvent(PasscodeEvent.ShowError(message))
                        "INCORRECT_PAYMENT_PASSWORD" -> {
                            val explanation = (extra as? Map<*, *>)?.get("message") as? String ?: message
                            setState { copy(showError = true, errorMessage = explanation, shouldClose = true) }
                        }
                        else -> sendEvent(PasscodeEvent.Toast(message, ToastType.FAIL))
                    }
                }
                .collect()
        }
    }
}

/** The sheet's look: the error line (the backend's message, else a default) and the shake of a refused entry. */
data class PasscodeUiState(
    val showError: Boolean = false,
    val errorMessage: String? = null,
    val shouldClose: Boolean = false,
) : ViewState

/** What the user does on the sheet: a complete passcode, answering the verification's [token]. */
sealed class PasscodeAction : UiAction {
    data class Verify(val passcode: String, val token: String?) : PasscodeAction()
}

/** What the sheet does once: popups, the keyboard, the loading indicator, a toast, analytics, the verification's next step. */
sealed class PasscodeEvent : UiEvent {
    /** The verification cannot go on: [message] in a popup whose button ends it. */
    data class Fail(val message: String?) : PasscodeEvent()

    /** Blocked after wrong entries: [message] in a popup offering to reset the passcode. */
    data class ShowError(val message: String?) : PasscodeEvent()

    data class Keyboard(val show: Boolean) : PasscodeEvent()

    data class Loading(val show: Boolean) : PasscodeEvent()

    data class Toast(val message: String?, val type: ToastType) : PasscodeEvent()

    data class Track(val action: ActionOuterClass.Action, val status: ActionCallback) : PasscodeEvent()

    /** The step passed. */
    object Finish : PasscodeEvent()

    /** Values the following steps and the starting screen read from the verification's extras. */
    data class UpdateExtras(val values: Bundle) : PasscodeEvent()
}
