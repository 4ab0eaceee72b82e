/*
 * Drives the passcode screen's re-type step, where the user enters the passcode again to confirm
 * it. initViews sets the labels, onInputChanged compares the input with the inherited passcode,
 * and confirm submits it. The request is chosen by flowType and the result flow is collected in
 * lifecycleScope. Loading, success and error are handled through the base state's onConfirmResult
 * and showError, and success closes the activity.
 */
package com.briretia.paylater.moudle.paypassword.create

import android.os.Bundle
import android.util.TypedValue
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.LifecycleCoroutineScope
import com.briretia.commonbiz.R
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.moudle.paypassword.PasswordViewModel
import databinding.PasswordBinding
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

internal class PaymentPasscodeReTypeState(
    activity: PasscodeActivity,
    lifecycleScope: LifecycleCoroutineScope,
    passwordBinding: PasswordBinding,
    passwordViewModel: PasswordViewModel,
    flowType: String?
) : PasscodeBaseState(activity, lifecycleScope, passwordBinding, passwordViewModel, flowType) {
    /**
     * Left empty, so a restored bundle has no effect on this step.
     */
    override fun onRestoreState(isSuc: Boolean, savedInstanceState: Bundle?) {
    }

    override fun initViews() {
        binding.tvTitle.text = ResourceUtils.getString(R.string.re_type_passcode)
        // Lets the title shrink from 24 down to 10 dip in 1 dip steps, so long translations stay
        // within the view.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(binding.tvTitle, 10, 24, 1, TypedValue.COMPLEX_UNIT_DIP)
        binding.tvSubtitle.text = ResourceUtils.getString(R.string.re_type_passcode_prompt)
        binding.btnConfirm.text = ResourceUtils.getString(R.string.confirm)
    }

    /**
     * The confirm button is enabled only when the input equals the passcode entered earlier; any
     * other input shows the mismatch message.
     */
    override fun onInputChanged() {
        if (binding.passcodeInput.text.toString() != passcode) {
            showError(ResourceUtils.getString(R.string.two_passcode_not_match))
        } else
            binding.btnConfirm.isEnabled = true
    }

    override fun confirm() {
        hideError()
        // Uses 6 when the input text is null, so a 6-digit entry reports "6" in the map below.
        val cashEasePasscodeId = binding.passcodeInput.text?.length ?: 6
        val passcodeLength =
            mapOf("field" to "currentPasscode", "length" to cashEasePasscodeId.toString())
        lifecycleScope.launch {
            // Only the two named flows change or reset; any other value, including null, creates a
            // new passcode.
            val newPswFlow = when (flowType) {
                "payment_password_change" -> passwordViewModel.changePasscode(
                    binding.passcodeInput.text.toString(),
                    oldPasscode,
                    token
                )
                "payment_password_forget" -> passwordViewModel.resetPasscode(
                    binding.passcodeInput.text.toString(),
                    token
                )
                else -> passwordViewModel.setPasscode(binding.passcodeInput.text.toString(), token)
            }
            // The handlers only register callbacks; the collect() at the end runs the flow.
            newPswFlow.onLoading {
                LoadingUtils.showLoading(activity)
            }.onSuccess {
                LoadingUtils.hideLoading(activity)
                onConfirmResult(true, null, null, passcodeLength)
                ToastUtils.showToast(
                    ResourceUtils.getString(if (flowType == "payment_password_forget") R.string.secure_passcode_updated else R.string.create_passcode_success),
                    ToastType.SUC
                )
                // Result code 100 tells the calling screen the passcode was saved before this
                // activity finishes.
                activity.setResult(100)
                activity.finish()
            }.onError { _, code, msg ->
                LoadingUtils.hideLoading(activity)
                onConfirmResult(false, code, msg, passcodeLength)
                // A null message leaves the error area hidden, as hideError ran at the start of
                // confirm.
                if (msg != null) showError(msg)
            }.collect()
        }
    }
}
