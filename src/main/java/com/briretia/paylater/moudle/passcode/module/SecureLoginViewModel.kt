package com.briretia.paylater.moudle.passcode.module

import androidx.lifecycle.SavedStateHandle
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.UserCache
import com.briretia.commonbiz.network.VerificationParams
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.utils.resString
import com.briretia.paylater.moudle.login.data.LoginRepo
import com.briretia.paylater.moudle.passcode.BasePasscodeViewModel
import com.briretia.paylater.moudle.passcode.PasscodeUiState
import com.briretia.paylater.moudle.passcode.PasscodeVerifyResult

/**
 * Sign-in with the secure passcode (login type SECURE_PASSCODE): the passcode, hashed with the
 * user id the sign-in screen knows, signs the number in; the screen then ends the sign-in.
 */
class SecureLoginViewModel(
    private val loginRepo: LoginRepo,
    private val savedStateHandle: SavedStateHandle,
) : BasePasscodeViewModel(
    PasscodeUiState(
        titleText = resString(R.string.enter_your_secure_passcode),
        subtitleText = resString(R.string.secure_passcode_login_for, fullPhoneNumber(savedStateHandle)),
        isOptionsHidden = false,
    ),
) {
    override fun onInputComplete(passcode: String) {
        val userId: String? = savedStateHandle["user_id"]
        val request = loginRepo.login(
            "SECURE_PASSCODE",
            VerificationParams(phoneNumber = fullPhoneNumber(savedStateHandle), passcode = hmacPasscode(passcode, userId)),
            savedStateHandle.get<Boolean>("marketing_consent_data") ?: false,
            savedStateHandle.get<Boolean>("user_payment_passcode") ?: false,
        )
        submit(request) {
            it?.userId?.let { id -> UserCache.getInstance().saveUserId(id) }
            sendEvent(PasscodeVerifyResult.Finished)
        }
    }
}

/** The number the sign-in screen passed ("phone_number", without the country code), in full. */
private fun fullPhoneNumber(savedStateHandle: SavedStateHandle): String =
    BridgeManager.getInstance().getAppConfig().getPhoneCountryCode() + savedStateHandle.get<String>("phone_number").orEmpty()
