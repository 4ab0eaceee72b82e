package com.briretia.paylater.moudle.passcode

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.briretia.paylater.moudle.passcode.module.SecureChallengeViewModel
import com.briretia.paylater.moudle.passcode.module.SecureCreateViewModel
import com.briretia.paylater.moudle.passcode.module.SecureLoginViewModel
import com.briretia.paylater.moudle.passcode.module.SecureReTypeViewModel

/**
 * Picks the passcode screen's view model by its password type (an unknown type is a verification
 * step) and has [delegate], the screen's injecting factory, build it.
 */
class PasscodeViewModelFactory(
    private val passwordType: String,
    private val delegate: ViewModelProvider.Factory,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        val type = when (passwordType) {
            "secure_password_verify" -> SecureLoginViewModel::class.java
            "secure_password_create" -> SecureCreateViewModel::class.java
            "secure_password_re_type" -> SecureReTypeViewModel::class.java
            else -> SecureChallengeViewModel::class.java
        }
        return modelClass.cast(delegate.create(type, extras))!!
    }
}
