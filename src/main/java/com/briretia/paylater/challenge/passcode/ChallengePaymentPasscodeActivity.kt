/*
 * Shows a payment passcode dialog inside a challenge flow and reports the outcome to the flow
 * engine. The currency, price and event-id pair come from the flow's extras. Each edit of the
 * passcode field goes through the text watcher; once the typed text reaches the field's length, a
 * Verify action is sent to the view model with the flow's stage token. UI state from the view
 * model drives the inline error and the shake animation, and UI events drive popups, loading,
 * toasts, tracking, extras updates and advancing the flow. The forgot-passcode link starts a task
 * whose result comes back through setChallengeResult.
 */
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
import com.briretia.commonbiz.mvi.base.collectUiEvent
import com.briretia.commonbiz.mvi.base.collectUiState
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.DimensionUtils.dp2px
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.clickWithDebounce
import com.briretia.core.utils.hide
import com.briretia.core.utils.show
import com.briretia.core.view.CommonPopup
import com.briretia.paylater.challenge.task.ForgotTaskFactory
import com.briretia.paylater.utils.CurrencyUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ScreenUtils
import databinding.ActivityChallengePasscodeBinding
import javax.inject.Inject
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import timber.log.Timber

/**
 * Implements the soft-input listener so that keyboard height changes resize the passcode
 * container. The listener is registered in initViewBinding and unregistered in onDestroy.
 */
@Route(path = "/path/ChallengePasscodeActivity")
class ChallengePaymentPasscodeActivity :
    Hilt_ChallengePaymentPasscodeActivity(),
    KeyboardUtils.OnSoftInputChangedListener {

    /**
     * Used only by requestForgotPasscode, which builds a new task on every call.
     */
    @Inject
    lateinit var forgotTaskFactory: ForgotTaskFactory

    /**
     * These lazy values read the flow extras on first access, and a missing key yields an empty
     * string. The amount text and the display tracking in onCreate are the first readers.
     */
    private val currency by lazy { flowEngine().extras().getString("currency", "") }
    private val price by lazy { flowEngine().extras().getString("price", "") }
    /**
     * This key/value pair is attached to every analytics call in this class, including the Track
     * events relayed from the view model.
     */
    private val eventIdKey by lazy { flowEngine().extras().getString("event_id_key", "") }
    private val eventIdValue by lazy { flowEngine().extras().getString("event_id_value", "") }

    private val passcodeViewModel: ChallengePaymentPasscodeViewModel by viewModels()

    /**
     * Being nested, the watcher can reach the activity's private view model and tracking method
     * through the activity reference it holds.
     */
    private class PasscodeTextWatcher(
        private val binding: ActivityChallengePasscodeBinding,
        private val activity: ChallengePaymentPasscodeActivity
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Any edit hides the previous attempt's error, so a stale message never stays next to
            // new input.
            binding.tvError.hide()
            s?.let {
                // Verify once the full passcode has been typed
                if (binding.passcode.length == it.length) {
                    activity.passcodeViewModel.sendAction(PasscodeAction.Verify(it.toString(), activity.flowEngine().getStageToken()))
                }
                // Fires on every change, deletions included, and reports only the length, never
                // the typed text.
                activity.reportPasscodeInput(it.toString())
            }
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    override fun initViewBinding(binding: ActivityChallengePasscodeBinding) {
        KeyboardUtils.registerSoftInputChangedListener(this, this)

        binding.tvForgetPassword.paint.flags = Paint.UNDERLINE_TEXT_FLAG

        findViewById<View>(R.id.vc_dialog).apply {
            layoutParams = layoutParams.also {
                // The dialog width is scaled from a 375-unit design width with integer math. For
                // example, a 1080 px screen gives 1080 * 300 / 375 = 864 px.
                it.width = ScreenUtils.getScreenWidth() * 300 / 375
            }
        }

        binding.passcode.also {
            it.layoutParams = it.layoutParams.also { _ ->
                it.width = ScreenUtils.getScreenWidth() * 266 / 375
            }
        }

        // Goes through onBackPressed, so the icon exits the whole flow just as the system back key
        // does.
        binding.ivBack.clickWithDebounce {
            onBackPressed()
        }

        binding.tvForgetPassword.clickWithDebounce {
            trackForgetPasswordClick()
            requestForgotPasscode()
        }

        // The watcher is attached after the rest of the view setup.
        binding.passcode.addTextChangedListener(PasscodeTextWatcher(binding, this))
        binding.tvTitle.setText(R.string.enter_your_secure_passcode)
    }

    /** The forgotten-passcode verification ([requestForgotPasscode]) ended. */
    override fun setChallengeResult(challengeResult: Boolean, data: Bundle?) {
        if (challengeResult) {
            Timber.d("navigator /path/passcodeActivity")
            // The token from the IVS result is forwarded as stage_token. Missing values become
            // null extras.
            ARouter.getInstance().build("/path/passcodeActivity")
                .withString("password_type", data?.getString("password_type"))
                .withString("password_from", data?.getString("password_from"))
                .withString("stage_token", data?.getString("token"))
                .navigation(this, 0)
        } else {
            Timber.d("Challenge failed")
        }
    }

    /**
     * Reads the phone number, user id and encrypted mobile number from the flow engine at call
     * time and runs the task with this activity as host.
     */
    private fun requestForgotPasscode() {
        forgotTaskFactory.create(
            flowEngine().getPhoneNumber(),
            flowEngine().getUserId(),
            flowEngine().getEncryptionMobileNumber()
        ).execute(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs on every creation, recreation included. Only the amount text is limited to
        // first creation, while the display event is tracked each time.
        populateContent(savedInstanceState)
    }

    override fun initData() {
        observeUiState()
        passcodeViewModel.collectUiEvent(this, ::handleEvent)
    }

    @SuppressLint("SetTextI18n")
    private fun populateContent(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // The currency symbol and the raw price string are joined with no separator or
            // formatting. For example, a symbol "$" and a price "12.50" give "$12.50".
            binding.tvAmount.text = CurrencyUtils.getCurrencySymbol(currency) + price
        }
        trackDialogDisplay()
    }

    override fun setupWindow(savedInstanceState: Bundle?): Boolean {
        // Light status-bar icons with the layout drawn behind the status bar; the transparent
        // color set below lets the content show through.
        val uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView?.apply {
            systemUiVisibility = uiOptions
        }
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.transparent)
        return false
    }

    private fun observeUiState() {
        lifecycleScope.launch {
            // Each emitted state is checked for both flags independently, so one state can show
            // the error and play the shake together.
            passcodeViewModel.collectUiState(this@ChallengePaymentPasscodeActivity) { state ->
                if (state.showError) {
                    binding.passcode.setState(2)
                    binding.tvError.apply {
                        // Falls back to the generic incorrect-passcode text when the state carries
                        // no message.
                        text = state.errorMessage ?: ResourceUtils.getString(R.string.incorrect_passcode)
                        binding.tvError.show()
                    }
                }
                // This flag only triggers the shake here; this handler does not close the screen.
                if (state.shouldClose) {
                    playShakeAnimation()
                }
            }
        }
    }

    override fun onSoftInputChanged(height: Int) {
        // Animates from the container's current height to the reported keyboard height over 150
        // ms, so the container follows the keyboard as it opens and closes.
        ValueAnimator.ofInt(binding.passcodeContainer.height, height).apply {
            addUpdateListener(::onHeightAnimationUpdate)
            duration = 150
            start()
        }
    }

    /**
     * Each frame writes the new height and reassigns the layout params so the container is laid
     * out again.
     */
    private fun onHeightAnimationUpdate(animation: ValueAnimator) {
        val v = animation.animatedValue as Int
        val params = binding.passcodeContainer.layoutParams
        params.height = v
        binding.passcodeContainer.layoutParams = params
    }

    override fun getLayoutId(): Int = R.layout.activity_challenge_passcode

    /**
     * Super is not called. Back always leaves the entire flow through the engine instead of just
     * finishing this screen.
     */
    override fun onBackPressed() {
        flowEngine().exitFlow()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The cancel event is tracked on every destroy, including after a successful finish or a
        // configuration change.
        trackDialogCancel()
        KeyboardUtils.hideSoftInput(binding.passcode)
        KeyboardUtils.unregisterSoftInputChangedListener(window)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // New intents are forwarded to the flow engine.
        flowEngine().handleNewIntent(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The keyboard opens whenever the window gains focus, so the passcode field is ready for
        // typing, and closes when focus is lost.
        if (hasFocus) {
            KeyboardUtils.showSoftInput(binding.passcode)
        } else {
            KeyboardUtils.hideSoftInput(binding.passcode)
        }
    }

    /**
     * Maps each one-off view-model event to a UI or flow-engine action.
     */
    private fun handleEvent(event: PasscodeEvent) {
        when (event) {
            is PasscodeEvent.Fail -> CommonPopup.Builder(this)
                .setTitle(event.message ?: "")
                .setConfirmText(ResourceUtils.getString(R.string.ok))
                .setCancelable(false)
                .setOnConfirmListener {
                    // The popup cannot be dismissed by back or outside touch, so the error reaches
                    // the flow only through the positive button.
                    flowEngine().fail(message = event.message)
                }.show(this)

            is PasscodeEvent.ShowError -> CommonPopup.Builder(this)
                .setTitle(event.message ?: "")
                .setConfirmText(
                    ResourceUtils.getString(
                        com.briretia.resources.R.string.forget_passcode
                    )
                )
                .setCancelText(
                    ResourceUtils.getString(
                        com.briretia.resources.R.string.ok_upper
                    )
                )
                .setCancelable(false)
                .setOnConfirmListener {
                    // The popup's confirm button does the same as the underlined link: it tracks
                    // the click and starts the forgot-passcode task.
                    trackForgetPasswordClick()
                    requestForgotPasscode()
                }
                .show(this)

            is PasscodeEvent.Keyboard -> {
                if (event.show) KeyboardUtils.showSoftInput(binding.passcode) else KeyboardUtils.hideSoftInput(binding.passcode)
            }

            is PasscodeEvent.Loading -> if (event.show) LoadingUtils.showLoading(this) else LoadingUtils.hideLoading(this)

            is PasscodeEvent.Toast -> ToastUtils.show(event.message, event.type)

            is PasscodeEvent.Track -> AnalyticsTracker.trackEvent(
                event.action,
                status = event.status,
                customPropertiesMap = mapOf(eventIdKey to eventIdValue)
            )

            is PasscodeEvent.Finish -> flowEngine().next()

            is PasscodeEvent.UpdateExtras -> flowEngine().extras().putAll(event.values)
        }
    }

    /**
     * Keyframes shift the field 12 dp right, then 12 dp left, then 5 dp right, then 5 dp left, and
     * back to 0. ObjectAnimator spaces them evenly over 533 ms.
     */
    private fun playShakeAnimation() {
        val anim = ObjectAnimator.ofFloat(
            binding.passcode,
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
    /**
     * Sends the field name and the current input length, for example "4" after four digits, never
     * the digits themselves.
     */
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
    /**
     * Called both from the link click and from the ShowError popup's confirm button, so both paths
     * report the same link event.
     */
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
