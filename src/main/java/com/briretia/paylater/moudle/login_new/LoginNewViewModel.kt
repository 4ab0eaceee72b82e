/*
 * Turns each intent into state: PhoneChanged and ContractChecked each update one flag, StartLogin
 * sends Submit, and every intent then recomputes submitEnabled from both flags.
 */
package com.briretia.paylater.moudle.login_new

import androidx.lifecycle.SavedStateHandle
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.mvi.base.AbstractMviViewModel
import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.core.bridge.BridgeManager

/**
 * The phone sign-in screen's state: Next is enabled once the number passes the country's rule and
 * the required agreements are checked. The number typed survives the screen being recreated.
 */
class LoginNewViewModel(
    globalConfigUtil: GlobalConfigUtil,
    private val savedStateHandle: SavedStateHandle,
) : AbstractMviViewModel<LoginViewState, LoginIntent, LoginEvent>(
    LoginViewState(
        changePhoneNumberVisible = BridgeManager.getInstance().getCountrySettings().isChangePhoneNumberSupported() &&
            globalConfigUtil.isBranch("Change_Phone_Number", "Branch A", false),
    ),
) {
    /**
     * These two flags are plain fields and are not written to the saved state handle, unlike the
     * number.
     */
    private var phoneValid = false
    private var contractChecked = false

    /**
     * Returns the last number that PhoneChanged stored, or null if none has been stored yet.
     */
    fun savedPhoneNumber(): String? = savedStateHandle[KEY_PHONE]

    override fun processAction(uiAction: UiAction) {
        // Any action that is not a LoginIntent fails this cast.
        when (val intent = uiAction as LoginIntent) {
            is LoginIntent.PhoneChanged -> {
                savedStateHandle[KEY_PHONE] = intent.phone
                // The whole number is judged afresh each time it changes.
                phoneValid = BridgeManager.getInstance().getPhoneNumberValidator().isValid(intent.phone)
            }
            is LoginIntent.ContractChecked -> contractChecked = intent.checked
            // The three campaign values are read from the saved state by key, and each is null
            // when its key is absent.
            LoginIntent.StartLogin -> sendEvent(
                LoginEvent.Submit(savedStateHandle["mailSubId"], savedStateHandle["mailTag"], savedStateHandle["sceneKey"])
            )
        }
        // This also runs for StartLogin, which leaves the state unchanged. For example, a valid
        // number with the box unchecked gives false, and checking the box then gives true.
        setState { copy(submitEnabled = phoneValid && contractChecked) }
    }

    private companion object {
        const val KEY_PHONE = "phoneNumber"
    }
}
