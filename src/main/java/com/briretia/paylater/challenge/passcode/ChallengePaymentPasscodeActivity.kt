package com.briretia.paylater.challenge.passcode

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvi.base.collectUiState
import com.briretia.commonbiz.router.MessageType
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.bridge.CoreBridge
import com.briretia.core.utils.FrameResult
import com.briretia.core.utils.UiUtils
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.dp2px
import com.briretia.core.utils.hide
import com.briretia.core.utils.onDebounceClick
import com.briretia.core.utils.show
import com.briretia.core.view.CommonPopup
import com.briretia.paylater.utils.CurrencyUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ScreenUtils
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import timber.log.Timber
import z1.ActivityChallengePasscodeBinding

@Route(path = "/path/ChallengePasscodeActivity")
class ChallengePaymentPasscodeActivity :
    ChallengePasscodeMviActivity<ActivityChallengePasscodeBinding, PasscodeUiState, PasscodeAction, PasscodeEvent, ChallengePaymentPasscodeViewModel>(),
    KeyboardUtils.OnSoftInputChangedListener {

    /**
     * Read lazily from the flow arguments on first use; a missing key yields an empty string.
     */
    private val currency by lazy { flowViewModel.arguments.getString("currency", "") }
    private val price by lazy { flowViewModel.arguments.getString("price", "") }
    /**
     * The key/value pair becomes one entry in every analytics extras map below.
     */
    private val eventIdKey by lazy { flowViewModel.arguments.getString("event_id_key", "") }
    private val eventIdValue by lazy { flowViewModel.arguments.getString("event_id_value", "") }

    private val passcodeViewModel: ChallengePaymentPasscodeViewModel by viewModels()

    /**
     * Holds the binding and activity directly; it is attached only to this activity's passcode
     * view.
     */
    private class PasscodeTextWatcher(
        private val binding: ActivityChallengePasscodeBinding,
        private val activity: ChallengePaymentPasscodeActivity
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Clears any previous error on every keystroke, so a stale message disappears as soon
            // as the user retypes.
            binding.tvError.hide()
            s?.let {
                // Verify once the full passcode has been typed
                if (binding.passcode.length == it.length) {
                    activity.dispatchAction(PasscodeAction.Verify(it.toString(), activity.flowViewModel.isChallengeSuccess()))
                }
                // Only the input length is reported, never the typed digits.
                activity.reportPasscodeInput(it.toString())
            }
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    override fun prepareBinding(binding: ActivityChallengePasscodeBinding) {}

    override fun initViews(binding: ActivityChallengePasscodeBinding) {
        KeyboardUtils.registerSoftInputChangedListener(this, this)

        binding.tvForgetPassword.paint.flags = Paint.UNDERLINE_TEXT_FLAG

        findViewById<View>(R.id.vc_dialog).apply {
            layoutParams = layoutParams.also {
                // Scales a 375-wide design to the screen: 300/375 of the width, e.g. 1080 px gives
                // 324000 / 375 = 864 px. Multiplying before dividing keeps integer division from
                // truncating the ratio to 0.
                it.width = ScreenUtils.getScreenWidth() * 300 / 375
            }
        }

        binding.passcode.also {
            it.layoutParams = it.layoutParams.also { _ ->
                it.width = ScreenUtils.getScreenWidth() * 266 / 375
            }
        }

        // Debounced so a rapid double tap closes the flow only once.
        binding.ivBack.onDebounceClick {
            onBackPressed()
        }

        binding.tvForgetPassword.onDebounceClick {
            trackForgetPasswordClick()
            getViewModel().dispatch(PasscodeAction.ForgotPassword(null))
        }

        binding.passcode.addTextChangedListener(PasscodeTextWatcher(binding, this))
        binding.tvTitle.setText(R.string.enter_your_secure_passcode)
    }

    override fun handleChallengeMessage(
        messageType: MessageType,
        success: Boolean,
        extras: Map<String, Any>
    ) {
        when(messageType){
            MessageType.MESSAGE_TYPE_IVS -> {
                val dataMap = extras["extra"] as? Map<*, *>
                if (success) {
                    Timber.d("navigator /path/passcodeActivity")
                    // The token from the IVS result is forwarded as stage_token. Missing or
                    // non-String values become null extras.
                    ARouter.getInstance().build("/path/passcodeActivity")
                        .withString("password_type", dataMap?.get("password_type") as? String)
                        .withString("password_from", dataMap?.get("password_from") as? String)
                        .withString("stage_token", dataMap?.get("token") as? String)
                        .navigation(this, 0)
                } else {
                    Timber.d("Challenge failed")
                }
            }
            else -> {

            }
        }

    }

    @SuppressLint("SetTextI18n")
    override fun populateContent(savedInstanceState: Bundle?) {
        // The amount is written only on first creation. The display event below is tracked on
        // every call, including recreation.
        if (savedInstanceState == null) {
            // The formatted currency prefix is joined directly to the raw price string with
            // nothing added between them, hence the SetTextI18n suppression.
            dataBinding.tvAmount.text = CurrencyUtils.formatCurrency(currency) + price
        }
        trackDialogDisplay()
    }

    override fun configureWindow(savedInstanceState: Bundle?): Boolean {
        val uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView?.apply {
            systemUiVisibility = uiOptions
        }
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        this.setupChallengeWindow()
        return false
    }

    override fun observeUiState() {
        lifecycleScope.launch {
            getViewModel().collectUiState(this@ChallengePaymentPasscodeActivity) { state ->
                if (state.showError) {
                    dataBinding.passcode.setState(2)
                    dataBinding.tvError.apply {
                        text = state.errorMessage ?: UiUtils.getString(R.string.incorrect_passcode)
                        dataBinding.tvError.show()
                    }
                }
                if (state.shouldClose) {
                    playShakeAnimation()
                }
            }
        }
    }

    override fun onSoftInputChanged(height: Int) {
        // Animates the container from its current height to the reported keyboard height over 150
        // ms, so the dialog rises with the keyboard instead of jumping.
        ValueAnimator.ofInt(dataBinding.passcodeContainer.height, height).apply {
            addUpdateListener(::onHeightAnimationUpdate)
            duration = 150
            start()
        }
    }

    private fun onHeightAnimationUpdate(animation: ValueAnimator) {
        val v = animation.animatedValue as Int
        val params = dataBinding.passcodeContainer.layoutParams
        params.height = v
        // Reassigning layoutParams is what requests a new layout; changing the height field alone
        // would not resize the container on each frame.
        dataBinding.passcodeContainer.layoutParams = params
    }

    override fun getLayoutId(): Int = R.layout.activity_challenge_passcode

    override fun onBackPressed() {
        // Does not call super; leaving goes through the flow with a false result.
        flowViewModel.close(this, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        trackDialogCancel()
        // Hides the keyboard and drops the listener so that no height animation runs against a
        // destroyed view.
        KeyboardUtils.hideSoftInput(dataBinding.passcode)
        KeyboardUtils.unregisterSoftInputChangedListener(window)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        flowViewModel.handleNewIntent(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The keyboard follows window focus, so it comes back after a popup over this window is
        // dismissed.
        if (hasFocus) {
            KeyboardUtils.showSoftInput(dataBinding.passcode)
        } else {
            KeyboardUtils.hideSoftInput(dataBinding.passcode)
        }
    }

    override fun getViewModel(): ChallengePaymentPasscodeViewModel = passcodeViewModel

    override fun handleEvent(event: PasscodeEvent) {
        when (event) {
            is PasscodeEvent.Fail -> CommonPopup.Builder(this)
                .setTitle(event.message ?: "")
                .setPositiveText(UiUtils.getString(R.string.ok))
                .setTag("Error")
                .setCancelable(false)
                .setDismissOnBackPressed(false)
                .setDismissOnTouchOutside(false)
                .setOnPositiveClick {
                    // The popup cannot be dismissed by back or outside touch, so the error reaches
                    // handleError only through the positive button.
                    flowViewModel.handleError(message = event.message)
                }.show(this)

            is PasscodeEvent.ShowError -> CommonPopup.Builder(this)
                .setTitle(event.message ?: "")
                .setPositiveText(
                    UiUtils.getString(
                        com.briretia.resources.R.string.forget_passcode
                    )
                )
                .setNegativeText(
                    UiUtils.getString(
                        com.briretia.resources.R.string.ok_upper
                    )
                )
                .setCancelable(false)
                .setOnPositiveClick {
                    trackForgetPasswordClick()
                    dispatchAction(PasscodeAction.ForgotPassword(null))
                }
                .show(this)

            is PasscodeEvent.Keyboard -> {
                if (event.show) KeyboardUtils.showSoftInput(dataBinding.passcode) else KeyboardUtils.hideSoftInput(dataBinding.passcode)
            }

            is PasscodeEvent.Loading -> if (event.show) FrameResult.showLoading() else FrameResult.hideLoading()

            is PasscodeEvent.Toast -> ToastUtils.show(event.message, event.duration)

            is PasscodeEvent.Track -> AnalyticsTracker.trackEvent(
                event.action,
                event.category,
                event.name,
                event.value,
                event.extras, event.flag
            )

            // Shows the customer service contact taken from the core config at the time the event
            // arrives.
            PasscodeEvent.Unsupported -> CommonPopup.Builder(this)
                .setTitle(UiUtils.getString(R.string.unable_to_perform_this_action))
                .setContent(
                    UiUtils.getString(
                        R.string.contact_customer_service_via_x,
                        CoreBridge.getInstance().getConfig().getCustomerServiceContact()
                    )
                ).setPositiveText(UiUtils.getString(R.string.payment_method_got_it))
                .show(this)

            is PasscodeEvent.Finish -> flowViewModel.finishFlow()

            is PasscodeEvent.UpdateExtras -> getMessageMap().putAll(event.values)
        }
    }

    private fun playShakeAnimation() {
        // Keyframes: 12 dp right, 12 dp left, 5 dp right, 5 dp left, then 0, so the view always
        // comes to rest at its original position.
        val anim = ObjectAnimator.ofFloat(
            dataBinding.passcode,
            "translationX",
            dp2px(12).toFloat(),
            -dp2px(12).toFloat(),
            dp2px(5).toFloat(),
            -dp2px(5).toFloat(),
            0f
        )
        anim.duration = 533
        anim.start()
    }
    private fun reportPasscodeInput(input: String) {
        AnalyticsTracker.track(
            action = ActionOuterClass.Action.InputChange,
            params = mapOf(
                eventIdKey to eventIdValue,
                "field" to "passcode",
                "length" to input.length.toString()
            )
        )
    }
    private fun trackDialogCancel() {
        AnalyticsTracker.track(
            action = ActionOuterClass.Action.InputPasscodeDialogCancel,
            params = mapOf(
                eventIdKey to eventIdValue
            )
        )
    }

    private fun trackDialogDisplay() {
        AnalyticsTracker.track(
            action = ActionOuterClass.Action.InputPasscodeDialogDisplay,
            params = mapOf(
                eventIdKey to eventIdValue
            )
        )
    }
    private fun trackForgetPasswordClick() {
        AnalyticsTracker.track(
            action = ActionOuterClass.Action.PasscodeLinkClick,
            params = mapOf(
                eventIdKey to eventIdValue,
                "linkName" to "forgetPassword"
            )
        )
    }

}
