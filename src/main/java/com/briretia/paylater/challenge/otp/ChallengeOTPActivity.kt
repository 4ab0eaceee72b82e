package com.briretia.paylater.challenge.otp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Button
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvi.base.collectUiState
import com.briretia.commonbiz.mvi.base.flowOn
import com.briretia.commonbiz.mvvm.base.FlowEngine
import com.briretia.commonbiz.mvvm.base.launchProcess
import com.briretia.commonbiz.network.OTPChannel
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.core.utils.visibleIf
import com.briretia.core.view.CommonPopup
import com.briretia.paylater.challenge.BaseChallengeActivity
import com.briretia.paylater.challenge.ChallengeState
import com.briretia.paylater.deeplink.toOtpChannels
import databinding.ActivityChallengeOtpBinding
import kotlinx.coroutines.launch
import whatsapp.WhatsAppOtpHelper

/**
 * The OTP step of a security verification (node "OTP", and the alternative of every other step):
 * the code goes out at once by the step's default channel, carrying the proof of work the step
 * asks for; once the countdown is over a new code may go out by the same channel or another the
 * step offers. The right code moves the verification on; a code WhatsApp hands back is checked
 * as if typed.
 */
@Route(path = "/path/ChallengeOTPActivity")
class ChallengeOTPActivity : BaseChallengeActivity<ActivityChallengeOtpBinding>() {
    private val viewModel: ChallengeOTPViewModel by viewModels()

    private val whatsAppCodeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val code = intent.getStringExtra(WhatsAppOtpHelper.EXTRA_CODE) ?: return
            binding.etOtp.setText(code)
            verify(code)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_challenge_otp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first code goes out once per page, not again when the page is recreated.
        if (savedInstanceState == null) start()
    }

    override fun initViewBinding(binding: ActivityChallengeOtpBinding) {
        ChallengeState.from(challengeType())?.let {
            binding.ivIcon.setImageResource(it.iconRes)
            binding.tvTitle.setText(it.titleRes)
        }
        binding.btnVerify.setOnClickListener { verify(binding.etOtp.getEditTextView().text.toString()) }
        binding.tvResend.setOnClickListener { sentChannel()?.let { send(it) } }
    }

    override fun initData() {
        lifecycleScope.launch { viewModel.container.events.collect { onEvent(it as ViewEvent) } }
        viewModel.flowOn(this, ViewState::channelState) { showChannels(it, viewModel.uiState.value.canSwitchChannel) }
        viewModel.flowOn(this, ViewState::countdown) { binding.tvCountdown.text = getString(R.string.challenge_otp_countdown, it) }
        viewModel.collectUiState(this) { binding.tvResend.visibleIf(it.canResend) }
        ContextCompat.registerReceiver(
            this, whatsAppCodeReceiver, IntentFilter(WhatsAppOtpHelper.ACTION_CODE_RECEIVED), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onDestroy() {
        unregisterReceiver(whatsAppCodeReceiver)
        super.onDestroy()
    }

    private fun start() {
        val step = flowEngine().currentStep()
        val token = stageToken()
        // Before Init: the first code request waits for this proof of work.
        step?.powLevel?.let { viewModel.sendAction(ViewAction.CalculatePow(it, token)) }
        viewModel.sendAction(ViewAction.Init(step?.channels ?: arrayListOf(), token, challengeType(), canResend = true))
    }

    private fun stageToken(): String = flowEngine().getStageToken().orEmpty()

    private fun sentChannel(): OTPChannel? = when (val state = viewModel.uiState.value.channelState) {
        is ChannelState.Selected -> state.channel
        is ChannelState.Available -> state.channel
        is ChannelState.Idle -> null
    }

    private fun send(channel: OTPChannel) = viewModel.sendAction(ViewAction.SendOtp(stageToken(), channel))

    private fun verify(code: String) {
        binding.etOtp.setError(null)
        viewModel.sendAction(ViewAction.VerifyOtp(code))
    }

    /** Where the code went, and the channels the user may ask for one by. */
    private fun showChannels(state: ChannelState, canSwitch: Boolean) {
        val choices = when (state) {
            is ChannelState.Idle -> toOtpChannels(state.channels)
            is ChannelState.Selected -> emptyList()
            is ChannelState.Available -> if (canSwitch) state.channels else emptyList()
        }
        binding.tvDesc.text = sentChannel()?.let { getString(R.string.challenge_otp_sent_by, it.type) }
            ?: getString(R.string.challenge_otp_choose_channel)
        binding.llChannels.removeAllViews()
        choices.forEach { channel ->
            binding.llChannels.addView(Button(this).apply {
                text = getString(R.string.challenge_otp_send_by, channel.type)
                setOnClickListener { send(channel) }
            })
        }
    }

    private fun onEvent(event: ViewEvent) {
        if (event !is ViewEvent.Loading && event !is ViewEvent.Track) LoadingUtils.hideLoading(this)
        when (event) {
            is ViewEvent.Loading -> if (event.show) LoadingUtils.showLoading(this) else LoadingUtils.hideLoading(this)
            // A new code went out: the last one's error no longer applies.
            is ViewEvent.ShowVerifyToken -> binding.etOtp.setError(null)
            is ViewEvent.CountdownRunning -> binding.tvCountdown.visibleIf(event.running)
            is ViewEvent.Verified -> {
                flowEngine().extras().putString(FlowEngine.KEY_TOKEN, event.token)
                flowEngine().next()
            }
            ViewEvent.Reset -> binding.etOtp.setText(null)
            is ViewEvent.ErrorWithExtra -> binding.etOtp.setError((event.extra as? Map<*, *>)?.get("message") as? String)
            is ViewEvent.ErrorDialog -> CommonPopup.Builder(this)
                .setTitle(getString(R.string.challenge_dialog_verify_failed_title))
                .setContent(event.message)
                .setConfirmText(getString(R.string.got_it))
                .setCancelable(false)
                .setModuleName(event.code)
                .setOnConfirmListener { flowEngine().fail(event.message) }
                .show()
            is ViewEvent.ErrorToast -> ToastUtils.showToast(event.message, ToastType.FAIL)
            is ViewEvent.Navigate -> launchProcess(event.path, event.bundle)
            is ViewEvent.Track -> AnalyticsTracker.logAction(event.action, event.callback, event.extraAttrInfo)
        }
    }

    /** The captcha the backend asked for is solved: the code is asked for again with it. */
    override fun setChallengeResult(challengeResult: Boolean, data: Bundle?) {
        val captchaToken = data?.getString("key_challenge_captcha_token")
        val channel = JsonUtils.fromJson(data?.getString("otp_Channel"), OTPChannel::class.java)
        if (challengeResult && !captchaToken.isNullOrEmpty() && channel != null) {
            viewModel.sendAction(
                ViewAction.SendOtp(stageToken(), channel, data?.getString("key_challenge_captcha_type"), captchaToken)
            )
        }
    }
}
