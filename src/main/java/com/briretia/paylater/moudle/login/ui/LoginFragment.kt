/*
 * Runs the phone-number login screen and its two ways in. Next asks the server which verification
 * to use and opens the SMS OTP or secure passcode screen; the biometric card signs a device-id and
 * timestamp message and logs in directly. Both paths run after ContractHandler checks the
 * contracts bound to cl2 and share the activity-scoped LoginViewModel, which holds the phone
 * number, country code, consent state and the network flows. A successful login, whether biometric
 * or reported by a challenge screen through a fragment result, leads to a user-info fetch,
 * analytics and push attributes, and a switch to the main screen. Server error codes choose
 * between toasts, popups, a captcha round-trip and turning biometric login off.
 */
package com.briretia.paylater.moudle.login.ui

import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import biometric.BiometricCallback
import biometric.BiometricService
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.cache.UserCache
import com.briretia.commonbiz.mvvm.base.launchProcess
import com.briretia.commonbiz.service.AppsFlyerService
import com.briretia.commonbiz.utils.DeviceInfoService
import com.briretia.core.analytics.AnalyticsPage
import com.briretia.core.analytics.AnalyticsStatus
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.BridgeManager
import com.briretia.core.deeplink.LinkType
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.service.IMobileService
import com.briretia.core.utils.DeviceInfoUtils
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.utils.dpToPx
import com.briretia.core.utils.getColorById
import com.briretia.core.utils.getDrawableById
import com.briretia.core.utils.getStringById
import com.briretia.core.utils.visibleIf
import com.briretia.core.view.CommonPopup
import com.briretia.core.view.showCommonPopup
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.briretia.paylater.moudle.contract.ContractHandler
import com.briretia.paylater.moudle.contract.component.ContractComponentListener
import com.briretia.paylater.moudle.contract.module.ContractModule
import com.briretia.paylater.moudle.login.ui.viewmodel.LoginViewModel
import com.briretia.paylater.service.message.FirebaseToken
import com.briretia.paylater.utils.OtpChannelUtils
import com.briretia.paylater.utils.TrackingUtils
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.Utils
import com.google.gson.internal.LinkedTreeMap
import com.moe.pushlibrary.MoEHelper
import databinding.FragmentLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import login.LoginHelper
import proto.ActionOuterClass
import proto.EventOuterClass
import proto.Page
import timber.log.Timber
import java.security.Signature
import javax.inject.Inject

class LoginFragment : Hilt_LoginFragment() {

    /**
     * Shared with the host activity and handed to cl2 in initViewBinding, so the contract list and
     * its checked states belong to the activity, not this view.
     */
    private val contractModule: ContractModule by activityViewModels()

    @Inject
    lateinit var globalConfigUtil: GlobalConfigUtil

    @Inject
    lateinit var appsFlyer: AppsFlyerService

    @Inject
    lateinit var iBiometricService: BiometricService

    @Inject
    lateinit var deviceInfoService: DeviceInfoService

    @Inject
    lateinit var firebaseToken: FirebaseToken

    @Inject
    lateinit var iMobileService: IMobileService

    @Inject
    lateinit var deepLinkHandler: DeepLinkHandler

    /**
     * Activity-scoped, so the phone number and country code outlive this fragment's view;
     * onViewStateRestored writes them back into the widgets.
     */
    private val loginViewModel: LoginViewModel by activityViewModels()

    /**
     * Shared by the Next button (false) and the biometric card (true). The flag only picks what
     * runs once the contract check hands control to the process lambda. It returns at once when
     * the fragment is detached or its activity is finishing.
     */
    private fun handleLoginNext(withBiometrics: Boolean) {
        if (null == activity || requireActivity().isFinishing) return
        // toMap takes a copy, so the comparison at the end of the lambda sees the checkbox states
        // from before the contracts were shown.
        val oldChecked = binding.cl2.getCheckedStatues().toMap()
        // The process lambda collects keys that are all digits and whose value is true, parses
        // them to ints and stores them as the checked contract ids. For example, {"12": true,
        // "marketing": true, "7": false} gives [12]. Keys with letters never become ids but still
        // take part in the change report below.
        ContractHandler.checkContracts(
            requireActivity(),
            binding.cl2.getContractData(),
            cl = binding.cl2,
            process = {
                val checkedList = binding.cl2.getCheckedStatues()
                    .filter { TextUtils.isDigitsOnly(it.key) && it.value }
                    .keys.map { it.toInt() }.toList()
                ContractHandler.setCheckedContractIds(checkedList)

                when (withBiometrics) {
                    // This path skips the login-type request; the signed result goes straight to
                    // loginWithBiometrics.
                    true -> {
                        startBiometricAuth()
                    }
                    else -> {
                        // First attempt, with no captcha. A captcha challenge later calls
                        // requestLoginType again with a type and token.
                        requestLoginType()
                    }
                }
                // report every checkbox whose state changed while the contracts were shown
                binding.cl2.getCheckedStatues()
                    .filter { !(oldChecked.containsKey(it.key) && oldChecked[it.key] == it.value) }
                    .forEach { checkbox ->
                        AnalyticsTracker.trackEvent(ActionOuterClass.Action.CheckboxClick, customPropertiesMap = mapOf(
                            "checkboxStatus" to if (checkbox.value) "checked" else "unchecked",
                            "checkboxId" to checkbox.key)
                        )
                    }
            })
    }

    private fun showPhoneError(errorMsg: String?) {
        binding.etPhone.setError(errorMsg)
    }

    private fun updateSubmitEnabled(enable: Boolean) {
        binding.btnSubmit.isEnabled = enable
    }

    private fun clearPhoneInput(binding: FragmentLoginBinding, view: View) {
        binding.etPhone.setText("")
    }

    /**
     * The helper is notified and the tap is tracked before the non-biometric login path starts.
     */
    private fun onNextClick(view: View) {
        LoginHelper.onNextClick()
        AnalyticsTracker.trackEvent(ActionOuterClass.Action.NextClick)
        handleLoginNext(false)
    }

    companion object

    /**
     * Called after a biometric login or a challenge result, with isFirstLogin as a string. Only
     * the exact value "True" counts as a first login, so "true", "False" or null all take the
     * login branch. The work is launched on the IO dispatcher.
     */
    private fun fetchUserInfoAndGlobalConfig(isFirstLogin: String?) {
        lifecycleScope.launch(Dispatchers.IO) {
            // The onSuccess and onError handlers only run once the chain is collected by collect()
            // at the end.
            loginViewModel.userInfoFlow()
                .onSuccess {
                    LoadingUtils.hideLoading()

                    // The success steps run in order: hide loading, sync the messaging token, send
                    // the attribution event, track the login, set push user attributes, report
                    // device info, navigate, then toast.
                    firebaseToken.syncToken()
                    // The Register_Success event is sent only when the server reports a first
                    // login.
                    if (isFirstLogin == "True") {
                        appsFlyer.logEvent(Utils.getApp(), "Register_Success")
                    }
                    TrackingUtils.trackLogin(
                        true,
                        isFirstLogin = isFirstLogin,
                        userId = it?.userId,
                    )
                    // The user id becomes the push SDK's unique id only when the response has one.
                    // The adid and uuid attributes below are set either way.
                    it?.userId?.let { userId ->
                        MoEHelper.getInstance(Utils.getApp()).setUniqueId(userId)
                    }

                    MoEHelper.getInstance(Utils.getApp())
                        .setUserAttribute("adid", DeviceInfoUtils.getAdvertisingId())
                    MoEHelper.getInstance(Utils.getApp())
                        .setUserAttribute("uuid", DeviceInfoUtils.getDeviceId())
                    // The same isFirstLogin check picks the register or login event for the
                    // device-info report.
                    deviceInfoService.reportDeviceInfo(
                        if (isFirstLogin == "True") DeviceInfoService.registerEvent else DeviceInfoService.loginEvent,
                    )

                    navigateToMain()

                    ToastUtils.showToastRes(R.string.login_success, ToastType.SUC)
                }
                .onError { e, code, message ->
                    LoadingUtils.hideLoading()

                    TrackingUtils.trackLogin(
                        false,
                        message,
                        code,
                        isFirstLogin,
                    )

                    // Only an HTTP exception whose meta code is BANNED_USER silences the toast.
                    // Every other error shows its message, if one is present.
                    if (e is AtomeHttpException) {
                        if (e.meta.code != "BANNED_USER") {
                            message?.let {
                                ToastUtils.showToast(it, ToastType.FAIL)
                            }
                        }
                    } else {
                        message?.let {
                            ToastUtils.showToast(it, ToastType.FAIL)
                        }
                    }
                }
                .collect()
        }
    }

    /**
     * Forwards the deepLink and EntrySourcePageName extras from the intent that opened this
     * screen, so the main screen can carry on where the entry point meant to go. Finishing the
     * activity removes the login screen from the back stack.
     */
    private fun navigateToMain() {
        Timber.d("navigator /path/main")
        ARouter.getInstance()
            .build("/path/main")
            .withString("deepLink", activity?.intent?.getStringExtra("deepLink"))
            .withString("EntrySourcePageName", activity?.intent?.getStringExtra("EntrySourcePageName"))
            .navigation(activity)
        activity?.finish()
    }

    /**
     * Does nothing unless the device supports biometrics and the feature is enabled, the same test
     * onResume uses to show the card.
     */
    private fun startBiometricAuth() {
        val activity = activity ?: return
        if (iBiometricService.isSupported(activity) && iBiometricService.isEnabled()) {
            iBiometricService.authenticate(
                activity,
                object : BiometricCallback {
                    override fun onError(errorCode: Int, errString: CharSequence) {
                        Timber.d("errCode is $errorCode and errString is: $errString")
                        // 10: cancelled by the user, 13: negative button
                        if (errorCode != 10 && errorCode != 13) {
                            ToastUtils.showToast(errString.toString(), ToastType.FAIL)
                        }
                        // 7: locked out, turn biometric login off
                        if (errorCode == 7) {
                            // Lockout takes the same steps as the BIO_INCORRECT server error:
                            // disable biometrics, hide the card, move focus to the phone field.
                            iBiometricService.disable()
                            binding.cardViewBio.visibility = View.GONE
                            binding.etPhone.requestFocus()
                        }
                    }

                    override fun onFailed() {
                        Timber.d("Biometric authentication failed for unknown reason.")
                    }

                    // A null signature ends the callback with no login attempt and no message to
                    // the user.
                    override fun onSucceeded(signature: Signature?) {
                        Timber.d("Authentication was successful")
                        signature?.let {
                            try {
                                // The signed text is "<deviceId>:<timestamp in ms>". For example,
                                // device id "abc" at time 1000 gives "abc:1000". The timestamp is
                                // sent with the signature so the same message can be rebuilt for
                                // checking.
                                val s: String = DeviceInfoUtils.getDeviceId()
                                val timestamp: Long = System.currentTimeMillis()
                                "$s:$timestamp".toByteArray().let { text ->
                                    signature.update(text)
                                    // NO_WRAP keeps the Base64 text on one line with no line
                                    // breaks, as needed for a single request field.
                                    Base64.encodeToString(signature.sign(), Base64.NO_WRAP).apply {
                                        Timber.d("Message: $s:$timestamp")
                                        loginWithBiometrics(timestamp, this)
                                    }
                                }
                            } catch (e: Throwable) {
                                // Any throwable while reading the device id, signing or encoding
                                // ends in this failure toast, a log entry and an exception report.
                                // No request is sent.
                                ToastUtils.showToast(getStringById(R.string.unable_to_log_in_with_biometrics), ToastType.FAIL)
                                Timber.e(e)
                                iMobileService.reportException(e)
                            }
                        }
                    }
                },
            )
        }
    }

    /**
     * Launched on lifecycleScope's default dispatcher. On success the loading indicator stays up;
     * fetchUserInfoAndGlobalConfig hides it.
     */
    private fun loginWithBiometrics(timestamp: Long, signature: String) {
        lifecycleScope.launch {
            loginViewModel.loginWith2FA(timestamp, signature).onLoading {
                LoadingUtils.showLoading()
            }.onSuccess {
                AnalyticsTracker.trackEvent(
                    ActionOuterClass.Action.QuickLoginResult,
                    status = AnalyticsStatus(EventOuterClass.StatusMessage.Status.Success)
                )

                // When the returned user id differs from the cached one, biometric login is turned
                // off before the new id is saved. A null cached id also counts as different. With
                // no user id in the response, the cache is left as it was.
                if (it != null) {
                    it.userId?.let { userId ->
                        val oldUid = UserCache.getInstance().currentUserId()
                        if (oldUid != userId) {
                            iBiometricService.disable()
                        }
                        UserCache.getInstance().saveUserId(userId)
                    }
                }

                fetchUserInfoAndGlobalConfig(it?.isFirstLogin)
            }.onError { e, code, message ->
                LoadingUtils.hideLoading()

                AnalyticsTracker.trackEvent(
                    ActionOuterClass.Action.QuickLoginResult,
                    status = AnalyticsStatus(
                        EventOuterClass.StatusMessage.Status.Failure,
                        message,
                        code,
                    ),
                )

                // The code checks below are separate ifs, not a when. Several can run for one
                // error, and BIO_INCORRECT also falls through to the toast logic at the end.
                if (code == "BIO_INCORRECT") {
                    // the server rejected the biometric key, turn biometric login off
                    iBiometricService.disable()
                    binding.cardViewBio.visibility = View.GONE
                    binding.etPhone.requestFocus()
                }

                // This popup has an empty title and does nothing on confirm. It is keyed on the
                // code argument, while the later LOGIN_FAILED_BLOCK case reads e.meta.code.
                if (code == "LOGIN_FAILED_BLOCK") {
                    activity?.let { act ->
                        if (message != null) {
                            act.showCommonPopup("", message) {
                            }
                        }
                    }
                }

                // With a message, the popup replaces all later handling through the early return.
                // Without one, control falls through to the exception checks.
                if (code == "BIO_TIMESTAMP_NOT_MATCH") {
                    activity?.let { act ->
                        if (message != null) {
                            act.showCommonPopup(message) {
                            }
                            return@onError
                        }
                    }
                }

                // Branches on meta.code carried by the HTTP exception, separately from the code
                // argument. Any other throwable only gets a toast.
                if (e is AtomeHttpException) {
                    when (e.meta.code) {
                        "LOGIN_FAILED_BLOCK" -> {
                            if (!message.isNullOrBlank()) {
                                activity?.let { act ->
                                    act.showCommonPopup(message) {
                                        // Confirming this popup closes the whole login activity.
                                        act.finish()
                                    }
                                }
                            }
                        }
                        "BANNED_USER" -> {
                            // The banned-user popup cannot be cancelled. Its confirm listener is
                            // empty, so it only informs the user.
                            CommonPopup.Builder(requireContext())
                                    .setTitle(getString(R.string.general_user_banded_dialog_title))
                                    .setContent(message ?: "")
                                    .setConfirmText(getStringById(R.string.got_it))
                                    .setCancelable(false)
                                    .setOnConfirmListener {
                                    }.show(requireContext())
                        }
                        else -> {
                            message?.let {
                                ToastUtils.showToast(it, ToastType.FAIL)
                            }
                        }
                    }
                } else {
                    message?.let {
                        ToastUtils.showToast(it, ToastType.FAIL)
                    }
                }
            }.collect()
        }
    }

    /**
     * Returns without a request when the view model has no full phone number. The captcha
     * arguments are null on the first call and set on a rerun. Note that fetchLoginType takes the
     * token first, then the type.
     */
    private fun requestLoginType(captchaType: String? = null, captchaToken: String? = null) {
        if (loginViewModel.getFullPhoneNumber().isEmpty()) return

        lifecycleScope.launch {
            loginViewModel.fetchLoginType(captchaToken, captchaType)
                .onSuccess {
                    LoadingUtils.hideLoading()
                    AnalyticsTracker.trackEvent(
                        ActionOuterClass.Action.NextClickResult,
                        status = AnalyticsStatus(EventOuterClass.StatusMessage.Status.Success)
                    )
                    // This let has no ?. so it also runs when the channel list is null.
                    // saveChannels therefore receives null when the response has no otpChannels.
                    it?.otpChannels.let {
                        OtpChannelUtils.saveChannels(globalConfigUtil, it)
                    }

                    // Any defaultType other than these two, or a null response, only hides loading
                    // and tracks success; the user stays on this screen.
                    when (it?.defaultType) {
                        "SMS_OTP" -> {
                            navigateToOtpVerify(it?.usePaymentPassword == true)
                        }
                        "SECURE_PASSCODE" -> {
                            navigateToPasscode(
                                it?.usePaymentPassword == true,
                                UserCache.getInstance().currentUserId() ?: ""
                            )
                        }
                    }
                }
                .onErrorWithExtra { _, code, message, data ->
                    LoadingUtils.hideLoading()
                    AnalyticsTracker.trackEvent(
                        ActionOuterClass.Action.NextClickResult,
                        status = AnalyticsStatus(EventOuterClass.StatusMessage.Status.Failure, message, code)
                    )
                    // Switches on the code argument. Codes not listed fall to a plain failure
                    // toast.
                    when (code) {
                        "NEED_CAPTCHA" -> {
                            // The error data arrives as Gson's untyped LinkedTreeMap. If it is
                            // anything else, or has no string captchaType, the challenge starts
                            // with a null type. initData's TAG_IVS_CAPTCHA listener reruns this
                            // request once a type and token come back.
                            val map = data as? LinkedTreeMap<*, *>
                            launchProcess(
                                "/path/login",
                                bundleOf(
                                    "key_challenge_captcha_type" to (map?.get("captchaType") as? String)
                                )
                            )
                        }
                        "INACTIVE_USER" -> {
                            CommonPopup.Builder(requireContext())
                                    .setTitle(getString(R.string.deactivated_account))
                                    .setContent(message ?: "")
                                    .setConfirmText(getStringById(R.string.got_it))
                                    .setCancelable(false)
                                    .setOnConfirmListener {
                                    }.show(requireContext())
                        }
                        "BANNED_USER" -> {
                            CommonPopup.Builder(requireContext())
                                    .setTitle(getString(R.string.general_user_banded_dialog_title))
                                    .setContent(message ?: "")
                                    .setConfirmText(getStringById(R.string.got_it))
                                    .setCancelable(false)
                                    .setOnConfirmListener {
                                    }.show(requireContext())
                        }
                        "LOGIN_FAILED_BLOCK" -> {
                            if (!message.isNullOrBlank()) {
                                // The block popup is shown only for a non-blank message and has no
                                // confirm action.
                                activity?.showCommonPopup("", message)
                            }
                        }
                        else -> {
                            ToastUtils.showToast(message, ToastType.FAIL)
                        }
                    }
                }
                .onLoading {
                    LoadingUtils.showLoading()
                }.collect()
        }
    }

    /**
     * Reads the channels back from global config, which the success branch of requestLoginType has
     * just passed to OtpChannelUtils.saveChannels. A missing list becomes empty before
     * selectChannel picks one. The screen opens with request code 1.
     */
    private fun navigateToOtpVerify(usePaymentPasscode: Boolean) {
        val otpChannels = globalConfigUtil.getGlobalConfig()?.otpChannels

        val otpChannel = OtpChannelUtils.selectChannel(otpChannels ?: emptyList())
        ARouter.getInstance()
            .build("/path/otpVerifyActivityPath")
            .withString("phone_number", loginViewModel.phoneNumber.value)
            .withBoolean("marketing_consent_data", loginViewModel.marketingConsentLive.value == true)
            .withBoolean("user_payment_passcode", usePaymentPasscode)
            .withSerializable("otp_Channel", otpChannel)
            .withString("deepLink", activity?.intent?.getStringExtra("deepLink"))
            .withString(
                "EntrySourcePageName",
                activity?.intent?.getStringExtra("EntrySourcePageName")
            )
            .navigation(activity, 1)
    }

    /**
     * Opens the passcode screen with request code 2 and allows switching to SMS OTP. The user id
     * it sends is read from UserCache here.
     */
    private fun navigateToPasscode(usePaymentPasscode: Boolean, userId: String) {
        Timber.d("navigator /path/passcodeActivity")
        ARouter.getInstance()
            .build("/path/passcodeActivity")
            .withString("password_type", "secure_password_verify")
            .withString("phone_number", loginViewModel.phoneNumber.value)
            .withBoolean("marketing_consent_data", loginViewModel.marketingConsentLive.value == true)
            .withBoolean("user_payment_passcode", usePaymentPasscode)
            .withBoolean("able_switch_to_sms_otp", true)
            .withString("user_id", UserCache.getInstance().currentUserId())
            .withString("deepLink", activity?.intent?.getStringExtra("deepLink"))
            .withString("EntrySourcePageName", activity?.intent?.getStringExtra("EntrySourcePageName"))
            .navigation(activity, 2)
    }

    /**
     * Wires the widgets to the view model. Every edit to the phone field feeds onInputPhoneNumber,
     * which drives phoneError and the submit state seen in initData.
     */
    override fun initViewBinding(binding: FragmentLoginBinding) {
        binding.vm = loginViewModel
        binding.tvCode.text = loginViewModel.countryCode
        binding.etPhone.setAfterTextChanged {
            loginViewModel.onInputPhoneNumber.invoke(it?.toString() ?: "")
            // The clear icon shows only while the field has text. The analytics event records the
            // input length, never the digits.
            binding.ivClear.visibleIf((it?.length ?: 0) > 0)
            AnalyticsTracker.trackEvent(
                action = ActionOuterClass.Action.InputChange,
                page = trackPage,
                customPropertiesMap = mapOf(
                    "field" to "phoneNumber",
                    "length" to (it?.toString() ?: "").length.toString()
                ),
            )
        }
        // When the bridge returns filters, they replace the edit text's filter array. When it
        // returns null, the existing filters stay.
        BridgeManager.getInstance().inputBridge().phoneInputFilters()?.let {
            binding.etPhone.getEditTextView().filters = it
        }
        // Focus changes while the lifecycle is below STARTED, such as during view setup, are not
        // tracked.
        binding.etPhone.setOnFocusChanged { hasFocus ->
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                AnalyticsTracker.trackEvent(
                    action = if (hasFocus) ActionOuterClass.Action.InputFocus else ActionOuterClass.Action.InputBlur,
                    page = trackPage,
                    customPropertiesMap = mapOf(
                        "field" to "phoneNumber"
                    )
                )
            }
        }
        binding.ivClear.setOnClickListener { view -> clearPhoneInput(binding, view) }
        binding.btnSubmit.setOnClickListener { view -> onNextClick(view) }
        // reset runs before bindContract, so the component starts clean each time the view binding
        // is set up.
        this.binding.cl2.reset()
        this.binding.cl2.bindContract(
            contractModule,
            object : ContractComponentListener {
                // The two checkbox callbacks feed the view model. Its allChecked value then turns
                // the submit button on or off through initData.
                override fun onCheckedChanged(checked: Boolean) {
                    loginViewModel.setMarketingChecked(checked)
                }

                override fun onConsentCheckedChanged(checked: Boolean) {
                    loginViewModel.onConsentCheckedChanged(checked)
                }
            },
        )
        // Debounced so quick repeated taps do not start several contract checks and biometric
        // prompts.
        binding.clBioLogin.clickWithDebounce {
            AnalyticsTracker.trackEvent(ActionOuterClass.Action.QuickLoginClick)
            handleLoginNext(true)
        }

        if (loginViewModel.changePhoneEnabled) {
            binding.tvChangePhone.visibility = View.VISIBLE
            val arrowDrawable = getDrawableById(R.drawable.ic_arrow_right)?.apply {
                    // setCompoundDrawables draws using the drawable's own bounds, so the 7 by 10
                    // dp bounds must be set before the drawable is passed in.
                    setBounds(0, 0, 7.dpToPx(), 10.dpToPx())
                    setTint(getColorById(R.color.light_grey))
                }
            binding.tvChangePhone.setCompoundDrawables(
                    null, null, arrowDrawable, null
            )
            binding.tvChangePhone.clickWithDebounce {
                // The deep link is handled on the Default dispatcher. The click is tracked at
                // once, without waiting for the link.
                lifecycleScope.launch(Dispatchers.Default) {
                    deepLinkHandler.handleLink(
                        LinkType.CHANGE_PHONE_NUMBER,
                        mapOf("scenario" to "LOGIN"),
                        false
                    )
                }
                AnalyticsTracker.trackEvent(ActionOuterClass.Action.ChangePhoneNumberClick)
            }
        }
    }


    override fun initData() {
        // Both observers use the fragment as lifecycle owner. Phone errors go to the input field,
        // and allChecked enables or disables submit.
        loginViewModel.phoneError.observe(this) {
            showPhoneError(it)
        }
        loginViewModel.allChecked.observe(this) {
            updateSubmitEnabled(it)
        }
        // A challenge screen that reports success through TAG_LOGIN_SUCCESS goes straight to the
        // user-info fetch, treated as not a first login.
        setFragmentResultListener("TAG_LOGIN_SUCCESS") { _, bundle ->
            if (bundle.getBoolean("KEY_CHALLENGE_RESULT")) fetchUserInfoAndGlobalConfig("False")
        }

        setFragmentResultListener("TAG_IVS_CAPTCHA") { _, bundle ->
            val captchaType = bundle.getString("key_challenge_captcha_type")
            val captchaToken = bundle.getString("key_challenge_captcha_token")
            // The login-type request reruns only when both type and token are present and
            // non-empty. The keys are removed from the bundle afterwards either way.
            if (captchaType?.isNotEmpty() == true && captchaToken?.isNotEmpty() == true) {
                requestLoginType(captchaType, captchaToken)
            }
            bundle.remove("key_challenge_captcha_type")
            bundle.remove("key_challenge_captcha_token")
        }
    }

    override val pageInfo: AnalyticsPage
        get() = AnalyticsPage(Page.PageName.Login)

    override fun getLayoutId(): Int {
        return R.layout.fragment_login
    }

    /**
     * Checked on every resume, so enabling or disabling biometrics elsewhere shows here. When it
     * is not available, the phone field gets focus instead.
     */
    override fun onResume() {
        super.onResume()
        val activity = activity ?: return

        if (iBiometricService.isSupported(activity) && iBiometricService.isEnabled()) {
            binding.cardViewBio.visibility = View.VISIBLE
            AnalyticsTracker.trackEvent(ActionOuterClass.Action.QuickLoginEntryDisplay)
        } else {
            binding.cardViewBio.visibility = View.GONE
            binding.etPhone.requestFocus()
        }
    }

    /**
     * After the system restores widget state, the country code and phone number are written back
     * from the view model, which keeps the authoritative values.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        binding.tvCode.text = loginViewModel.countryCode
        binding.etPhone.setText(loginViewModel.phoneNumber.value)
    }
}
