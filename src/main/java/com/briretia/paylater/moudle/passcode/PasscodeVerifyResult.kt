/*
 * Lists the one-off events a passcode view model can emit; the base view model itself emits only
 * PasscodeVerifyFailed, and the success case may carry a null response.
 */
package com.briretia.paylater.moudle.passcode

import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.commonbiz.network.SecurePasscodeVerifyReponse

sealed class PasscodeVerifyResult : UiEvent {
    object Idle : PasscodeVerifyResult()

    object Cancelled : PasscodeVerifyResult()

    object Loading : PasscodeVerifyResult()

    data class PasscodeVerifySuccess(
        val data: SecurePasscodeVerifyReponse?
    ) : PasscodeVerifyResult()

    data class PasscodeVerifyFailed(
        val code: String?,
        val msg: String?,
        val extra: Any?
    ) : PasscodeVerifyResult()

    object Finished : PasscodeVerifyResult()
}
