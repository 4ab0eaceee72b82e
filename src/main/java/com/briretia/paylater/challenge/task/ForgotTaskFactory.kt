/*
 * Starts the forgot-passcode path. The task normalizes the phone number and sends the first forget
 * request. An error that carries a challenge is the cue to run a security verification through
 * FlowEngine, and a reported pass routes to the passcode screen to create a new passcode. A plain
 * success only hides the loading indicator and opens nothing. An error without a challenge becomes
 * a failure toast. The coroutine runs in the activity's lifecycle scope, so it ends when the
 * activity is destroyed.
 */
package com.briretia.paylater.challenge.task

import androidx.activity.ComponentActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.mvvm.base.FlowEngine
import com.briretia.commonbiz.network.SendSecurePasscodeForgetStep1Request
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.challenge.ChallengeRepo
import com.briretia.paylater.challenge.IVSManager
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Makes the task behind "Forgot passcode": the backend is told who forgot it, and the security
 * verification it asks for runs from the screen; once passed, the user creates the new passcode
 * ("password_from" secure_password_forget).
 */
class ForgotTaskFactory(private val challengeRepo: ChallengeRepo) {
    fun create(phone: String?, userId: String?, encryptionMobileNumber: String?) =
        ForgotTask(phone, userId, encryptionMobileNumber)

    inner class ForgotTask(
        private val phone: String?,
        private val userId: String?,
        private val encryptionMobileNumber: String?,
    ) {
        fun execute(activity: ComponentActivity) {
            // The sign-in screen has the number without its country code, a verification in full.
            val countryCode = BridgeManager.getInstance().getAppConfig().getPhoneCountryCode()
            // A null or blank phone gives a null number. With a country code of "+1", "5550100"
            // becomes "+15550100", while "+15550100" is kept as it is.
            val mobileNumber = phone?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("+")) it else countryCode + it }
            val request = SendSecurePasscodeForgetStep1Request(mobileNumber, userId, encryptionMobileNumber)
            activity.lifecycleScope.launch {
                challengeRepo.sendSecurePasscodeForgetStep1(request).asFlowResource()
                    .onLoading { LoadingUtils.showLoading(activity) }
                    .onSuccess { LoadingUtils.hideLoading(activity) }
                    .onErrorWithExtra { _, _, message, extra ->
                        LoadingUtils.hideLoading(activity)
                        // The challenge is built from the error's extra; a null result means the
                        // error is an ordinary failure.
                        val challenge = IVSManager.buildChallenge(extra)
                        if (challenge != null) {
                            val extras = bundleOf("scenario" to challenge.scenario)
                            // Only a pass goes on. The new passcode uses the challenge's user ID,
                            // not the one given to create.
                            FlowEngine.start(activity, challenge, extras) { passed, _ ->
                                if (passed) createNewPasscode(activity, challenge.userId, mobileNumber)
                            }
                        } else {
                            ToastUtils.showToast(message, ToastType.FAIL)
                        }
                    }
                    .collect()
            }
        }

        /** The verification passed: the user creates the new passcode, which replaces the forgotten one. */
        private fun createNewPasscode(activity: ComponentActivity, userId: String?, mobileNumber: String?) {
            // Opened for a result with request code 1, so the calling activity receives the
            // outcome in its result callback.
            ARouter.getInstance().build("/path/passcodeActivity")
                .withString("password_type", "secure_password_create")
                .withString("password_from", "secure_password_forget")
                .withString("user_id", userId)
                .withString("phone_number", mobileNumber)
                .navigation(activity, 1)
        }
    }
}
