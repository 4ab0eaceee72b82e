package com.briretia.paylater.moudle.login_new

import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.commonbiz.mvi.base.ViewState

/** What the phone sign-in screen shows: whether Next may be tapped and the change-number link shows. */
data class LoginViewState(
    val submitEnabled: Boolean = false,
    val changePhoneNumberVisible: Boolean = false,
) : ViewState

/** What the user does on the phone sign-in screen. */
sealed class LoginIntent : UiAction {
    data class PhoneChanged(val phone: String) : LoginIntent()

    data class ContractChecked(val checked: Boolean) : LoginIntent()

    object StartLogin : LoginIntent()
}

/** The sign-in may start, with the mail campaign and scene that led the user here, if any. */
sealed class LoginEvent : UiEvent {
    data class Submit(val mailSubId: String?, val mailTag: String?, val sceneKey: String?) : LoginEvent()
}
