/*
 * Turns a phone sign-in into its next screen. The task prefixes the country code, asks the login
 * repository how that number signs in, saves the offered OTP channels, and routes to the OTP or
 * passcode screen with the campaign extras. A NEED_CAPTCHA error reroutes to the login path with
 * the captcha type; other errors become a failure toast. The launched job is stored on
 * loginManager.running, so the manager holds the request in progress.
 */
package com.briretia.paylater.challenge.task

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.cache.UserCache
import com.briretia.commonbiz.mvvm.base.launchProcess
import com.briretia.commonbiz.network.LoginTypeResponse
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.moudle.login.data.LoginRepo
import com.briretia.paylater.moudle.login_new.LoginManager
import com.briretia.paylater.utils.OtpChannelUtils
import com.google.gson.internal.LinkedTreeMap
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * Makes the task behind a phone sign-in: the backend says how the number signs in, and the task
 * opens that step (the OTP screen or the passcode screen), after a captcha when the backend asks
 * for one. The campaign values and [taskExtra] go on to that step.
 */
class LoginTaskFactory(
    private val loginRepo: LoginRepo,
    private val loginManager: LoginManager,
    private val globalConfigUtil: GlobalConfigUtil,
) {
    /**
     * Each taskExtra value is turned into a string, with null kept as null. A taskExtra key that
     * repeats a named key replaces it: "sceneKey" to 7 gives sceneKey "7".
     */
    fun create(
        phone: String,
        deepLink: String?,
        entrySourcePageName: String?,
        mailSubId: String?,
        mailTag: String?,
        sceneKey: String?,
        taskExtra: Map<String, Any?>,
    ) = LoginTask(phone, bundleOf(
        "deepLink" to deepLink,
        "EntrySourcePageName" to entrySourcePageName,
        "mailSubId" to mailSubId,
        "mailTag" to mailTag,
        "sceneKey" to sceneKey,
        *taskExtra.map { (key, value) -> key to value?.toString() }.toTypedArray(),
    ))

    inner class LoginTask(private val phone: String, private val extras: android.os.Bundle) {
        fun start(activity: FragmentActivity) {
            // The prefix is always added here, so phone must come without its country code.
            val fullNumber = BridgeManager.getInstance().getAppConfig().getPhoneCountryCode() + phone
            loginManager.running = activity.lifecycleScope.launch {
                loginRepo.getLoginType(fullNumber, null, null).asFlowResource()
                    .onLoading { LoadingUtils.showLoading(activity) }
                    .onSuccess {
                        LoadingUtils.hideLoading(activity)
                        // The channels are saved before the next screen opens.
                        OtpChannelUtils.saveChannels(globalConfigUtil, it?.otpChannels)
                        openStep(activity, it)
                    }
                    .onErrorWithExtra { _, code, message, extra ->
                        LoadingUtils.hideLoading(activity)
                        if (code == "NEED_CAPTCHA") {
                            val captchaType = (extra as? LinkedTreeMap<*, *>)?.get("captchaType") as? String
                            activity.launchProcess("/path/login", bundleOf("key_challenge_captcha_type" to captchaType))
                        } else {
                            ToastUtils.showToast(message, ToastType.FAIL)
                        }
                    }
                    .collect()
            }
        }

        private fun openStep(activity: FragmentActivity, type: LoginTypeResponse?) {
            // Any other default type, or a null response, opens nothing, because return leaves
            // openStep before navigation.
            val postcard = when (type?.defaultType) {
                "SMS_OTP" -> ARouter.getInstance().build("/path/otpVerifyActivityPath")
                    .withSerializable("otp_Channel", OtpChannelUtils.selectChannel(type.otpChannels.orEmpty()))
                    .withBoolean("user_payment_passcode", type.usePaymentPassword == true)
                "SECURE_PASSCODE" -> ARouter.getInstance().build("/path/passcodeActivity")
                    .withString("password_type", "secure_password_verify")
                    .withString("user_id", UserCache.getInstance().currentUserId())
                    .withBoolean("able_switch_to_sms_otp", true)
                else -> return
            }
            // The extras go in first and phone_number after them, so a phone_number key in
            // taskExtra is replaced by the number without its country code.
            postcard.with(extras).withString("phone_number", phone).navigation(activity)
        }
    }
}
