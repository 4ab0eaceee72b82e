/*
 * Second step of passcode creation, change or reset: the user retypes the passcode, and it is
 * checked against the first entry. A mismatch shows a message and closes the activity. A match
 * sends the passcode through a PasswordViewModel call chosen by the flow type, then handles
 * loading, analytics, biometric reset and the activity result in the returned flow's callbacks.
 * The activity finishes after success, error or mismatch.
 */
package com.briretia.paylater.moudle.paypassword.create

import android.os.Bundle
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.LifecycleCoroutineScope
import biometric.BiometricService
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.CommonCache
import com.briretia.core.analytics.AnalyticsStatus
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onStart
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.moudle.paypassword.PasswordViewModel
import databinding.PasscodeBinding
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.EventOuterClass

/**
 * Works on the binding, view model and helpers it inherits from PasscodeBaseState, such as
 * originalPasscode, verifyKey, flowType, showMessage and handleResult.
 */
class SecurePasscodeReTypeState(
    activity: PasscodeActivity,
    lifecycleScope: LifecycleCoroutineScope,
    passwordBinding: PasscodeBinding,
    passwordViewModel: PasswordViewModel,
    flow: String?,
    val iBiometricService: BiometricService,
) : PasscodeBaseState(activity, lifecycleScope, passwordBinding, passwordViewModel, flow) {
    override fun setUpUi() {
        binding.tvTitle.text = ResourceUtils.getString(R.string.confirm_your_secure_passcode)
        // Lets the title shrink from 24 down to 10 in steps of 1 so long text still fits.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(binding.tvTitle, 10, 24, 1, 1)
        binding.tvSubtitle.text =
            ResourceUtils.getString(R.string.please_retype_your_passcode_to_confirm)
        binding.actionView.isVisible = false
        binding.exitView.isVisible = true
        // Exit sets result 103 before finishing, while the title bar back button finishes without
        // setting a result.
        binding.exitView.setOnClickListener {
            activity.setResult(103)
            activity.finish()
        }
        binding.titleBar.setBackClickListener {
            activity.finish()
        }
    }

    override fun onInputComplete() {
        // On mismatch the input is cleared and the activity closes, so there is no retry on this
        // screen.
        if (binding.passcodeInput.text.toString() != originalPasscode()) {
            showMessage(ResourceUtils.getString(R.string.passcode_does_not_match_create_again))
            binding.passcodeInput.setText("")
            activity.finish()
        } else {
            // Built once before the request so the success and error paths send the same extra
            // data; length falls back to 6 only when the text is null.
            val map = mapOf(
                "field" to "currentPasscode",
                "length" to (binding.passcodeInput.text?.length ?: 6).toString()
            )

            lifecycleScope.launch {
                // The value of this when expression is whatever the chosen view model call
                // returns, and the callbacks below are chained onto it. Unknown flow types fall
                // back to setPasscode, as in the create flow.
                when (flowType) {
                    "secure_password_create" -> {
                        passwordViewModel.setPasscode(
                            binding.passcodeInput.text.toString(),
                            verifyKey()
                        )
                    }

                    "secure_password_change" -> {
                        passwordViewModel.changePasscode(binding.passcodeInput.text.toString(), verifyKey())
                    }

                    "secure_password_forget" -> {
                        // A non-blank phone is prefixed with the bridge config's baseUrl; a blank
                        // or null phone is passed as null.
                        val localPhone = phone()
                        val phone =
                            if (!localPhone.isNullOrBlank()) {
                                BridgeManager.instance.config.baseUrl + localPhone
                            } else {
                                null
                            }
                        // A blank or null verify key is replaced by CommonCache's defaultValue
                        // before resetPasscode is called.
                        val localToken =
                            verifyKey().takeUnless { it.isNullOrBlank() }
                                ?: CommonCache.instance.defaultValue
                        passwordViewModel.resetPasscode(
                            token(),
                            phone,
                            localToken,
                            binding.passcodeInput.text.toString()
                        )
                    }

                    else -> {
                        passwordViewModel.setPasscode(
                            binding.passcodeInput.text.toString(),
                            verifyKey()
                        )
                    }
                }.onStart {
                    LoadingUtils.show(activity)
                }.onSuccess {
                    LoadingUtils.dismiss(activity)
                    // Create, change and forget flows only record a success event; other flow
                    // types report through handleResult with the shared map.
                    when (flowType) {
                        "secure_password_create" -> {
                            AnalyticsTracker.track(
                                ActionOuterClass.Action.ConfirmResult,
                                statusMessage = AnalyticsStatus(EventOuterClass.StatusMessage.Status.Success)
                            )
                        }

                        "secure_password_change",
                        "secure_password_forget" -> {
                            // Biometric data is reset after a passcode change or reset.
                            iBiometricService.reset()
                            AnalyticsTracker.track(
                                ActionOuterClass.Action.ConfirmResult,
                                statusMessage = AnalyticsStatus(EventOuterClass.StatusMessage.Status.Success)
                            )
                        }

                        else -> {
                            handleResult(true, extraMap = map)
                        }
                    }
                    ToastUtils.show(
                        ResourceUtils.getString(R.string.secure_passcode_updated),
                        ToastType.SUC
                    )
                    // Result 102 marks success to the caller, distinct from the 103 set by the
                    // exit view.
                    activity.setResult(102)
                    activity.finish()
                }.onError { _, code, message ->
                    LoadingUtils.dismiss(activity)
                    AnalyticsTracker.track(
                        ActionOuterClass.Action.ConfirmResult,
                        statusMessage = AnalyticsStatus(EventOuterClass.StatusMessage.Status.Failure, message, code)
                    )
                    // Failures go to handleResult for every flow type, unlike success, where only
                    // the fallback branch calls it.
                    handleResult(false, errorCode = code, errMsg = message, extraMap = map)
                    message?.let {
                        showMessage(it)
                    }
                    activity.finish()
                }.collect()
            }
        }
    }

    /**
     * Both lifecycle hooks are empty, so activation and reset leave the view untouched.
     */
    override fun onStateChanged(isActive: Boolean, args: Bundle?) {
    }

    override fun onReset() {
    }
}
