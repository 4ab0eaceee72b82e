/*
 * Shared base for passcode screens. Subclasses receive the typed input-complete and confirm
 * actions through overridable hooks, hash the entered passcode with hmacPasscode, and pass a
 * repository request to submit. submit collects the request, shows loading, posts a
 * ConfirmClickResult analytics event for either outcome, and then either hands the payload to the
 * caller's callback or emits PasscodeVerifyFailed. The only UI state this class changes itself is
 * the confirm button's enabled flag.
 */
package com.briretia.paylater.moudle.passcode

import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvi.base.AbstractMviViewModel
import com.briretia.commonbiz.mvi.base.CommonEvent
import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.blankj.utilcode.util.EncryptUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.EventOuterClass

abstract class BasePasscodeViewModel(uiState: PasscodeUiState) :
    AbstractMviViewModel<PasscodeUiState, PasscodeAction, PasscodeVerifyResult>(uiState) {

    /**
     * Must be assigned before hmacPasscode runs with a blank mpin, because reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var userRepo: UserRepo

    override fun processAction(action: UiAction) {
        // Every action reaching this model must be a PasscodeAction; any other UiAction fails this
        // cast with ClassCastException.
        handleAction(action as PasscodeAction)
    }

    protected fun clickResultEvent(
        isSuccess: Boolean,
        location: String? = null,
        target: String? = null,
        extraMap: Map<String, Any>? = null
    ) {
        // Posts one ConfirmClickResult action whose status is Success or Failure; target and
        // location pass through unchanged and may be null.
        sendCommonEvent(
            CommonEvent.PostEvent(
                ActionOuterClass.Action.ConfirmClickResult,
                status = ActionCallback(
                    if (isSuccess) {
                        EventOuterClass.StatusMessage.Status.Success
                    } else {
                        EventOuterClass.StatusMessage.Status.Failure
                    },
                    target,
                    location
                ),
                extraMap = extraMap
            )
        )
    }

    /**
     * No-op by default; it runs when the view sends InputCompleteAction, so subclasses override it
     * to act on a fully typed passcode.
     */
    protected open fun onInputComplete(passcode: String) {
    }

    /**
     * No-op by default; it runs when the view sends ConfirmClickAction with the entered passcode.
     */
    protected open fun onPasscodeConfirmed(passcode: String) {
    }

    /**
     * Sends [request] under the loading indicator and reports its result; a refusal reaches the
     * screen as PasscodeVerifyFailed with the backend's code, message and extra.
     */
    protected fun <T> submit(request: Flow<ApiResponse<T>>, onSuccess: suspend (T?) -> Unit) {
        // The collection runs in viewModelScope, so it is cancelled when the view model is
        // cleared, and its callbacks do not fire after that.
        viewModelScope.launch {
            request.asFlowResource()
                .onLoading { sendCommonEvent(CommonEvent.ShowLoading(true)) }
                .onSuccess {
                    // The analytics event is posted before the caller's callback runs, so it is
                    // recorded even if that callback later throws.
                    clickResultEvent(true)
                    onSuccess(it)
                }
                .onErrorWithExtra { _, code, message, extra ->
                    clickResultEvent(false, code, message)
                    sendEvent(PasscodeVerifyResult.PasscodeVerifyFailed(code, message, extra))
                }
                .collect()
        }
    }

    // hmac SHA256算法进行秘钥加密
    protected fun hmacPasscode(password: String, mpin: String?): String {
        // An mpin that is null, empty or whitespace-only is replaced by the signed-in user's id,
        // or by a fixed literal when no user info is available.
        var key = mpin
        if (key.isNullOrBlank()) {
            key = userRepo.getUserInfo()?.userId ?: "paylater"
        }

        // Two HMAC-SHA256 rounds: the first signs password with key, and its hex string then
        // becomes the key for signing password again, so the same password and key always give the
        // same string.
        var sign = EncryptUtils.encryptHmacSHA256ToString(password, key)
        return EncryptUtils.encryptHmacSHA256ToString(password, sign)
    }

    protected open fun handleAction(action: PasscodeAction) {
        when (action) {
            is PasscodeAction.ConfirmClickAction -> onPasscodeConfirmed(action.passcode)
            is PasscodeAction.InputCompleteAction -> onInputComplete(action.passcode)

            is PasscodeAction.UpdateConfirmEnableAction ->
                setState { reduceState(action, this) }
        }
    }

    /**
     * Only called from the UpdateConfirmEnableAction branch, which makes this cast hold; every
     * other field of the state is copied unchanged.
     */
    private fun reduceState(action: PasscodeAction, state: PasscodeUiState): PasscodeUiState {
        return state.copy(isConfirmEnabled = (action as PasscodeAction.UpdateConfirmEnableAction).isEnable)
    }
}
