/*
 * Runs one passcode screen whose mode is read from the launch intent: challenge, create, re-type
 * or another value. Each keystroke in passwordView becomes an action sent to a
 * BasePasscodeViewModel built for that mode. The activity draws every UI state the view model
 * emits. It answers each verify-result event by clearing input, showing a popup or toast, moving
 * the flow on through flowEngine(), opening a re-type copy of itself, or finishing. Only challenge
 * mode copies flowEngine() state (stage token, user id, phone details) into the intent, at window
 * setup and on each new intent, and result codes from child screens are passed back to the caller.
 */
package com.briretia.paylater.moudle.passcode

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.cache.GlobalConfigUtil
import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.commonbiz.mvi.base.collectUiEvent
import com.briretia.commonbiz.mvi.base.collectUiState
import com.briretia.commonbiz.user.UserRepo
import com.briretia.commonbiz.utils.DeviceInfoService
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.utils.getStringById
import com.briretia.core.utils.show
import com.briretia.core.utils.visibleIf
import com.briretia.core.view.CommonPopup
import com.briretia.paylater.challenge.ChallengeState
import com.briretia.paylater.challenge.task.ForgotTaskFactory
import com.briretia.paylater.challenge.task.RequestGlobalUserInfoTaskFactory
import com.briretia.paylater.challenge.task.TaskCallback
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.KeyboardUtils
import databinding.PasscodeBinding
import javax.inject.Inject
import proto.ActionOuterClass
import proto.Page
import timber.log.Timber

/**
 * navigateToRetype builds this same route, so the re-type step is a second instance of this
 * activity, started for a result with request code 1.
 */
@Route(path = "/path/passcodeActivity")
class PasscodeNewActivity : Hilt_PasscodeNewActivity() {

    @Inject
    lateinit var globalConfigUtil: GlobalConfigUtil

    @Inject
    lateinit var deviceInfoService: DeviceInfoService

    @Inject
    lateinit var userRepo: UserRepo

    @Inject
    lateinit var requestGlobalUserInfoTaskFactory: RequestGlobalUserInfoTaskFactory

    @Inject
    lateinit var forgotTaskFactory: ForgotTaskFactory

    /**
     * viewModels is lazy, so the factory reads passwordType on first access; onCreate has set it
     * from the intent by then, and the mode stays fixed for the view model's lifetime.
     */
    private val viewModel: BasePasscodeViewModel by viewModels {
        PasscodeViewModelFactory(passwordType, defaultViewModelProviderFactory)
    }

    /**
     * Compared as a plain string in setupWindow, bindViews, pageInfo, onBackPressed,
     * onActivityResult, onNewIntent and onPasscodeSuccess, so a value none of them name falls to
     * each check's else or false branch.
     */
    private var passwordType = "secure_password_challenge"

    /**
     * Origin of the flow: it is only compared with the create value in onPasscodeSuccess and is
     * otherwise forwarded unchanged to the re-type screen.
     */
    private var passwordFrom = "secure_password_create"

    private fun PasscodeBinding.bindViews() {
        // The title shrinks from 24 dp down to 10 dp in 1 dp steps so long titles fit in their
        // bounds.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView, 10, 24, 1, TypedValue.COMPLEX_UNIT_DIP)

        toolbar.setBackClickListener {
            onBackPressed()
        }

        ivClose.setOnClickListener {
            CommonPopup.Builder(this@PasscodeNewActivity)
                .setTitle(getStringById(R.string.login_confirm_exit))
                .setContent(getStringById(R.string.password_retention_message))
                .setConfirmText(getStringById(R.string.login_stay_and_continue))
                .setOnConfirmListener {}
                .setCancelText(getStringById(R.string.login_leave_confirm_leave))
                .setOnCancelListener {
                    // Only the cancel ("leave") button exits, with result 103; the confirm
                    // button's empty listener just dismisses the popup and keeps the user on the
                    // screen.
                    this@PasscodeNewActivity.setResult(103)
                    this@PasscodeNewActivity.finish()
                }
                .show(this@PasscodeNewActivity)
        }

        passwordView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // The first action is sent on every change, e.g. with passwordView.length at 6 the
            // sixth character sends true and deleting one sends false; the second is sent only at
            // full length, so a complete entry reaches the view model without pressing confirm.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                viewModel.sendAction(
                    PasscodeAction.UpdateConfirmEnableAction(
                        passwordView.length == s?.length ?: 0
                    )
                )
                if (s != null && passwordView.length == s.length) {
                    viewModel.sendAction(
                        PasscodeAction.InputCompleteAction(s.toString())
                    )
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        btConfirm.clickWithDebounce {
            // Text is read at click time, so the confirm action carries whatever the field holds
            // at that moment.
            val newPasscode = this@PasscodeNewActivity.binding.passwordView.text.toString()
            viewModel.sendAction(PasscodeAction.ConfirmClickAction(newPasscode))
        }

        this@PasscodeNewActivity.binding.forgotPasscodeView.clickWithDebounce {
            AnalyticsTracker.trackEvent(ActionOuterClass.Action.ForgotPasscodeClick)
            requestForgotPasscode()
        }

        // Posted so focus is requested once the view is attached and laid out.
        passwordView.post {
            passwordView.requestFocus()
        }

        if (passwordType == "secure_password_challenge") {
            // If no ChallengeState matches the current challenge type, the early return skips the
            // whole challenge block and leaves challengeLayout untouched; nothing else in
            // bindViews follows it.
            val config = ChallengeState.from(flowEngine().challengeType()) ?: return
            challengeLayout.root.show()
            challengeLayout.challengeIcon.setImageResource(config.iconRes)
            challengeLayout.challengeTitle.text = ContextCompat.getString(this@PasscodeNewActivity, config.titleRes)

            challengeLayout.otherMethodButton.clickWithDebounce {
                // The verification channel is read after switchToAlternative, so the event carries
                // whatever channel flowEngine() reports once the switch has run.
                flowEngine().switchToAlternative()
                AnalyticsTracker.trackEvent(
                    ActionOuterClass.Action.OtherMethodClick,
                    customPropertiesMap = mapOf("verificationChannel" to flowEngine().getVerificationChannel())
                )
            }
        }
    }

    private fun requestForgotPasscode() {
        // A logged-in user is identified without a phone number; otherwise the phone extra written
        // by putStateIntoIntent or the launcher is sent. userId is read in both cases and may be
        // null.
        val phone = if (userRepo.isLoggedIn()) {
            null
        } else {
            intent.getStringExtra("phone_number")
        }
        val userId = userRepo.getUserInfo()?.userId
        val encryptionMobileNumber = intent.getStringExtra("encryptionMobileNumber")

        forgotTaskFactory.create(
            phone,
            userId,
            encryptionMobileNumber
        ).execute(this)
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        // putStateIntoIntent reads stage token, user id and phone from flowEngine(), which the
        // intent's flow id names.
        if (passwordType == "secure_password_challenge") {
            putStateIntoIntent()
        }
        // Lets content draw under a transparent status bar with dark status icons; returning false
        // leaves the base class's own handling in charge.
        val uiOptions: Int = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val decorView: View? = window.decorView
        decorView?.systemUiVisibility = uiOptions
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        return false
    }

    override fun initData() {
        // State collection starts before event collection; both are tied to this activity as the
        // lifecycle owner.
        observeUiState()
        viewModel.collectUiEvent(this, ::onUiEvent)
    }

    override fun initViewBinding(binding: PasscodeBinding) {
        binding.bindViews()
    }

    override fun getLayoutId(): Int = R.layout.activity_pay_password

    override fun pageInfo(): PageInfo {
        // Any mode outside the three listed, including the verify mode checked in
        // onPasscodeSuccess, is reported as PageNull.
        val page = when (passwordType) {
            "secure_password_create" -> Page.PageName.CreateSecurePasscode
            "secure_password_re_type" -> Page.PageName.ConfirmSecurePasscode
            "secure_password_challenge" -> Page.PageName.EnterSecurePasscode
            else -> Page.PageName.PageNull
        }
        return PageInfo(page, null)
    }

    private fun observeUiState() {
        viewModel.collectUiState(this) { uiState ->
            binding.btConfirm.isEnabled = uiState.isConfirmEnabled
            binding.btConfirm.text = uiState.confirmText
            binding.titleView.text = uiState.titleText
            binding.subtitleView.text = uiState.subtitleText
            binding.btConfirm.visibleIf(uiState.isConfirmHidden.not())
            binding.clOptions.visibleIf(uiState.isOptionsHidden.not())
            binding.ivClose.visibleIf(uiState.isCloseVisible)
            binding.toolbar.visibleIf(uiState.isToolbarVisible)
        }
    }

    private fun onUiEvent(event: UiEvent) {
        // The cast assumes every event from this view model is a PasscodeVerifyResult; any other
        // UiEvent throws ClassCastException here.
        handleEvent(event as PasscodeVerifyResult)
    }

    protected fun handleEvent(event: PasscodeVerifyResult) {
        when (event) {
            is PasscodeVerifyResult.PasscodeVerifyFailed -> {
                handleError(event)
            }
            is PasscodeVerifyResult.PasscodeVerifySuccess -> {
                handleVerifySuccess(event)
            }
            // A Loading result finishes this screen.
            PasscodeVerifyResult.Loading -> {
                finish()
            }
            PasscodeVerifyResult.Finished -> {
                onPasscodeSuccess()
            }
            PasscodeVerifyResult.Idle -> {
                // Idle only clears the entered digits and leaves every view as it is.
                binding.passwordView.setText("")
            }
            PasscodeVerifyResult.Cancelled -> {
                // Cancelled opens the re-type screen; navigateToRetype reads the current text for
                // the route before clearing it.
                navigateToRetype()
            }
        }
    }

    private fun handleError(event: PasscodeVerifyResult.PasscodeVerifyFailed) {
        // Every failure hides the loading indicator and clears the input before the code is
        // matched.
        LoadingUtils.hideLoading(this)
        binding.passwordView.setText("")
        when (event.code) {
            "TOKEN_EXPIRED" -> {
                CommonPopup.Builder(this)
                    .setTitle(event.msg ?: "")
                    .setConfirmText(getStringById(R.string.ok))
                    .setCancelable(false)
                    .setOnConfirmListener {
                        // The popup cannot be cancelled, so fail is reached only after the user
                        // taps OK.
                        flowEngine().fail(message = event.msg)
                    }.show(this)
            }
            "INCORRECT_PAYMENT_PASSWORD" -> {
                flowEngine().showErrorMessage(this@PasscodeNewActivity, event.extra)
            }
            "PAYMENT_PASSWORD_INCORRECT_BLOCK" -> {
                // A blocked passcode offers the forgot-passcode flow on confirm; the cancel button
                // just closes the popup.
                CommonPopup.Builder(this)
                    .setTitle(event.msg ?: "")
                    .setConfirmText(getStringById(com.briretia.resources.R.string.forget_passcode))
                    .setCancelText(getStringById(com.briretia.resources.R.string.ok_upper))
                    .setCancelable(false)
                    .setOnConfirmListener { requestForgotPasscode() }
                    .show(this)
            }
            "IVS_ACCOUNT_BLOCK" -> {
                flowEngine().showErrorMessage(this@PasscodeNewActivity, event.extra)
            }
            else -> {
                // Unknown codes show a toast only when a message is present; with a null message
                // the user sees just the cleared field.
                event.msg?.let {
                    ToastUtils.show(it, ToastType.FAIL)
                }
            }
        }
    }

    private fun handleVerifySuccess(event: PasscodeVerifyResult.PasscodeVerifySuccess) {
        LoadingUtils.hideLoading(this)
        KeyboardUtils.hideSoftInput(binding.passwordView)
        binding.passwordView.setText("")
        // The token goes into the flow's extras before next(), so the following step can read it.
        // A null token adds nothing.
        event.data?.token?.let {
            flowEngine().extras().putString("token", it)
        }
        flowEngine().next()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are matched by resultCode alone, whatever the requestCode; codes other than 100,
        // 102 and 103 are ignored.
        when (resultCode) {
            100 -> {
                setResult(100)
                finish()
            }

            102 -> {
                // In challenge mode a 102 from a child is not passed on and this screen stays
                // open.
                if (passwordType != "secure_password_challenge") {
                    setResult(102)
                    finish()
                }
            }

            103 -> {
                setResult(103)
                finish()
                binding.passwordView.setText("")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Page mode and origin come from the launching intent
        passwordType = intent.getStringExtra("password_type") ?: "secure_password_challenge"
        passwordFrom = intent.getStringExtra("password_from") ?: "secure_password_create"
        // Both fields are assigned before super.onCreate, so anything it runs, including the
        // view-model factory and setupWindow, sees the intent's values and not the defaults.
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (passwordType == "secure_password_challenge") {
            // super.onNewIntent does not replace this.intent, so after flowEngine() handles the
            // new intent, putStateIntoIntent writes the refreshed state into the original launch
            // intent.
            flowEngine().handleNewIntent(intent)
            putStateIntoIntent()
        }
    }

    private fun navigateToRetype() {
        AnalyticsTracker.trackEvent(ActionOuterClass.Action.NextClick)
        // Missing string extras are forwarded as empty strings, while deepLink and
        // EntrySourcePageName are forwarded as they are, possibly null.
        val stageToken = intent.getStringExtra("stage_token") ?: ""
        val userId = intent.getStringExtra("user_id") ?: ""
        val phoneNumber = intent.getStringExtra("phone_number") ?: ""
        Timber.d("navigator " + "/path/passcodeActivity")
        ARouter.getInstance().build(
            "/path/passcodeActivity"
        ).withString(
            "password_type",
            "secure_password_re_type"
        ).withString("password_from", passwordFrom)
            .withString("password", binding.passwordView.text.toString())
            .withString("stage_token", stageToken)
            .withString("user_id", userId)
            .withBoolean("is_first_login", intent.getBooleanExtra("is_first_login", false))
            .withBoolean("can_enable_device_bio", intent.getBooleanExtra("can_enable_device_bio", false))
            .withString("phone_number", phoneNumber)
            .withString("deepLink", intent?.getStringExtra("deepLink"))
            .withString("EntrySourcePageName", intent?.getStringExtra("EntrySourcePageName"))
            .navigation(
                this,
                1
            )
        // Cleared only after the text was copied into the route, so the re-type screen receives
        // the first entry.
        binding.passwordView.setText("")
    }

    private fun onPasscodeSuccess() {
        // A sign-in is only the verify mode; every other mode shows the passcode-updated toast.
        val signIn = passwordType == "secure_password_verify"
        ToastUtils.show(getStringById(if (signIn) R.string.login_success else R.string.secure_passcode_updated), ToastType.SUC)
        val userId = intent.getStringExtra("user_id")
        val isFirstLogin = intent.getBooleanExtra("is_first_login", false)
        // When coming from create (also the default origin of a passcode sign-in), user info is
        // refreshed and main opens. On success the activity finishes without setting a result
        // code, except a sign-in, which sets 1 as the OTP sign-in does, so that the sign-in screen
        // below closes too; on failure with 103. Any other origin finishes with 102.
        if (passwordFrom == "secure_password_create") {
            requestGlobalUserInfoTaskFactory.create(
                userId,
                isFirstLogin,
                intent?.getStringExtra("deepLink"),
                intent?.getStringExtra("EntrySourcePageName")
            ).execute(
                this,
                callback = object : TaskCallback {
                    override fun onSuccess() {
                        if (signIn) setResult(1)
                        finish()
                    }

                    override fun onFail(errCode: String?, bizSplitCode: String?) {
                        setResult(103)
                        finish()
                    }
                }
            )
        } else {
            setResult(102)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hides the keyboard using passwordView after super.onDestroy has run.
        KeyboardUtils.hideSoftInput(binding.passwordView)
    }

    override fun onBackPressed() {
        // Challenge mode lets flowEngine() decide where back goes, re-type returns with no result
        // set, and any other mode returns 103 to its caller.
        when (passwordType) {
            "secure_password_challenge" -> flowEngine().goBack(this, flowEngine().getBackTarget())
            "secure_password_re_type" -> super.onBackPressed()
            else -> {
                setResult(103)
                super.onBackPressed()
            }
        }
    }

    private fun putStateIntoIntent() {
        intent?.putExtra("stage_token", flowEngine().getStageToken())
        intent?.putExtra("user_id", flowEngine().getUserId())
        intent?.putExtra("phone_number", flowEngine().getPhoneNumber())
        intent?.putExtra("encryptionMobileNumber", flowEngine().getEncryptionMobileNumber())
        // True only when the flow allows switching and the current step's extra bundle names "OTP"
        // as its alternative; a null step or bundle gives false.
        val ableSwitchToSmsOtp = if (flowEngine().isAbleSwitchToSmsOtp()) {
            flowEngine().currentStep()?.extraBundle
                ?.getString("alternativeName") == "OTP"
        } else {
            false
        }
        // These extras feed requestForgotPasscode (phone_number, encryptionMobileNumber) and
        // navigateToRetype (stage_token, user_id, phone_number).
        intent?.putExtra("able_switch_to_sms_otp", ableSwitchToSmsOtp)
    }

    companion object
}
