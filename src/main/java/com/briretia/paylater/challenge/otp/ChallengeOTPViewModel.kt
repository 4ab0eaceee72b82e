/*
 * Drives a one-time-password challenge screen: it picks a delivery channel, asks ChallengeRepo to
 * send a code, runs a resend countdown and verifies the code the user enters, turning each outcome
 * into a state update or a one-off ViewEvent. Actions enter through processAction and
 * handleAction, and Init must come first because it supplies the channel list, the challenge and
 * the resend flag that later steps read. A proof-of-work nonce may be computed in the background
 * and is attached to each send; after a successful send, the returned verify token becomes the
 * source for the next nonce. The selected channel, PoW level, nonce and verify token are kept in
 * SavedStateHandle.
 */
package com.briretia.paylater.challenge.otp

import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvi.base.AbstractMviViewModel
import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.network.OTPChannel
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onRunning
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.computePowNonce
import com.briretia.paylater.challenge.ChallengeRepo
import com.briretia.paylater.challenge.ChallengeState
import com.briretia.paylater.deeplink.toOtpChannels
import com.briretia.paylater.utils.OtpChannelUtils
import com.google.gson.internal.LinkedTreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import com.briretia.core.service.IMobileService
import proto.ActionOuterClass.Action
import proto.EventOuterClass.StatusMessage
import timber.log.Timber
import whatsapp.WhatsAppOtpHelper

/**
 * Starts in the Idle channel state with no channels until Init arrives.
 */
class ChallengeOTPViewModel(
    repo: ChallengeRepo,
    private val userRepo: UserRepo,
    private val savedStateHandle: SavedStateHandle
) : AbstractMviViewModel<ViewState, ViewAction, ViewEvent>(
    ViewState(
        channelState = ChannelState.Idle()
    )
) {

    private val challengeRepo = repo
    /**
     * Raw channel descriptions from Init; each map is keyed by channel type, and filtering on
     * those keys decides which channels are offered.
     */
    private var channelMaps = arrayListOf<Map<String, Any>>()
    /**
     * Must be assigned before a failure reaches the catch in calculatePow, otherwise reading it
     * throws UninitializedPropertyAccessException.
     */
    lateinit var iMobileService: IMobileService
    private var verifyOtpToken: String? = ""

    var challenge: ChallengeState? = null
        private set

    /**
     * Resend flag from Init; only the Idle branch of Init combines it with hasChallenge(), while
     * the countdown end uses hasChallenge() alone.
     */
    private var canResend = true

    private fun hasChallenge() = challenge != null

    /**
     * The getter reads only savedStateHandle, so the value set through the handle is what every
     * reader sees; the backing field is written but never read.
     */
    var selectedOtpChannel: OTPChannel? = null
        get() = savedStateHandle["clickedOtpChannel"]
        set(value) {
            field = value
            savedStateHandle["clickedOtpChannel"] = value
        }

    /**
     * Set by calculatePow; sendOtp joins it while it is active so that a send waits for the nonce.
     */
    var powJob: Job? = null
        private set

    /**
     * Remembered so that each successful send can restart the calculation at the same level with
     * the new verify token.
     */
    var powLevel: Int? = null
        get() = savedStateHandle["powLevel"]
        set(value) {
            field = value
            savedStateHandle["powLevel"] = value
        }

    /**
     * Null means no nonce is available; sendOtp passes it to the repo as is.
     */
    var powNonce: Long? = null
        get() = savedStateHandle["powNonce"]
        set(value) {
            field = value
            savedStateHandle["powNonce"] = value
        }


    private fun calculatePow(level: Int, source: String) {
        try {
            // A nonce already held in saved state is reused instead of recomputed; sendOtp clears
            // it to null before it asks for a fresh one.
            if(powNonce == null) {
                // A level of 0 or below, or an empty source, skips the work and leaves powNonce
                // null, so the next send goes out without a nonce.
                if (level > 0 && source.isNotEmpty()) {
                    powJob = viewModelScope.launch {
                        val start = System.currentTimeMillis()
                        val result = computePowNonce(source, level)
                        // A result of -1 or less is stored as null rather than sent.
                        powNonce = if (result > -1) result else null
                        val timeCost = System.currentTimeMillis() - start
                        AnalyticsTracker.logAction(
                            Action.ATOME_APP_DEBUG,
                            params = mapOf(
                                "rd_action" to "PoWCalculation",
                                "level" to "$level",
                                "concurrencyLevel" to "${Runtime.getRuntime().availableProcessors()}",
                                "nonce" to "$powNonce",
                                "timeCost" to "$timeCost",
                                "source" to source
                            )
                        )
                        Timber.d("PoW level: $level, concurrencyLevel: ${Runtime.getRuntime().availableProcessors()} powNonce: $powNonce, timeCost: $timeCost source:$source")
                    }
                }
            }
        } catch (e: Throwable) {
            // Logs the same debug action as a success, but with nonce and timeCost set to -1.
            iMobileService.reportException(e)
            AnalyticsTracker.logAction(
                Action.ATOME_APP_DEBUG,
                params = mapOf(
                    "rd_action" to "PoWCalculation",
                    "level" to "$level",
                    "concurrencyLevel" to "${Runtime.getRuntime().availableProcessors()}",
                    "nonce" to "-1",
                    "timeCost" to "-1",
                    "source" to source
                )
            )
        }
    }

    private fun countDownTimer(
        total: Long = 60,
        onStart: (() -> Unit)? = null,
        onTick: ((Long) -> Unit)? = null,
        onFinished: (() -> Unit)? = null
    ): Flow<Long> =
        flow {
            // Example with total = 60: it emits 60, 59, …, 0, which is 61 values, waiting one
            // second after each, so completion comes about 61 seconds after start.
            var countdown = total
            while (countdown > -1) {
                emit(countdown)
                delay(1000)
                countdown--
            }
        }
            .flowOn(Dispatchers.Default)
            .onStart {
                // Counting runs on Default, and the final flowOn(Main) makes the onStart, catch,
                // onEach and onCompletion callbacks run on Main, where they change view state.
                onStart?.invoke()
            }
            .catch {
                onFinished?.invoke()
            }
            .onEach {
                onTick?.invoke(it)
            }
            .onCompletion {
                // onCompletion fires on a normal end and also when the collecting coroutine is
                // cancelled, for example when viewModelScope is cleared.
                onFinished?.invoke()
            }
            .flowOn(Dispatchers.Main)

    /**
     * Reads from saved state rather than from the verifyOtpToken field; a missing token becomes ""
     * and never null.
     */
    private fun loadVerifyOtpToken(): String {
        val verifyToken: String? =
            savedStateHandle.get("verifyOptToken")
        return verifyToken ?: ""
    }

    /**
     * Writes both the field and the saved-state key that loadVerifyOtpToken reads.
     */
    private fun setVerifyOtpToken(token: String?) {
        verifyOtpToken = token
        savedStateHandle["verifyOptToken"] = token
    }

    /**
     * Tracking goes out as a ViewEvent so the view layer sends it; callers pass the verify token
     * on success and the challenge token on failure.
     */
    private fun sendOtpAnalytics(success: Boolean, code: String?, message: String?, token: String?) {
        val callback = ActionCallback(
            status = if (success) StatusMessage.Status.Success else StatusMessage.Status.Failure,
            code = code,
            message = message
        )
        sendEvent(
            ViewEvent.Track(
                Action.ATOME_APP_DEBUG,
                callback = callback,
                extraAttrInfo = mapOf(
                    "rd_action" to "otp_send",
                    "token" to token.toString(),
                    "otpChannel" to selectedOtpChannel?.type.toString()
                )
            )
        )
    }

    private fun verifyOtpAnalytics(success: Boolean, code: String?, message: String?, token: String?) {
        val callback = ActionCallback(
            status = if (success) StatusMessage.Status.Success else StatusMessage.Status.Failure,
            code = code,
            message = message
        )
        sendEvent(
            ViewEvent.Track(
                Action.OtpVerifyResult,
                callback = callback,
                extraAttrInfo = mapOf(
                    "otpChannel" to selectedOtpChannel?.type.toString(),
                    "token" to token.toString()
                )
            )
        )
    }

    /**
     * Any UiAction that is not a ViewAction makes this cast throw ClassCastException.
     */
    override fun processAction(uiAction: UiAction) {
        handleAction(uiAction as ViewAction)
    }

    private fun dispatchError(
        code: String?,
        message: String?,
        extra: Any?
    ) {
        // Blocking or wrong-code errors keep the server extra for the view; the six codes that end
        // the attempt show a dialog; anything else, including the null code used for exceptions,
        // becomes a toast.
        when (code) {
            "IVS_ACCOUNT_BLOCK", "OTP_INCORRECT" -> sendEvent(
                ViewEvent.ErrorWithExtra(
                    extra
                )
            )

            "TOKEN_EXPIRED", "OTP_OUT_OF_LIMITS", "INCORRECT_OTP_BLOCK_SINGULAR",
            "OTP_INCORRECT_BLOCK", "IMPROPER_OPERATION", "ACCOUNT_VERIFY_FAIL_BLOCK" -> sendEvent(
                ViewEvent.ErrorDialog(
                    code,
                    message
                )
            )

            else -> {
                sendEvent(
                    ViewEvent.ErrorToast(
                        code,
                        message
                    )
                )
            }
        }
    }

    private fun sendOtp(
        token: String,
        otpChannel: OTPChannel,
        captchaType: String? = null,
        captchaToken: String? = null
    ) {
        // Stored before sending so that the analytics and the channel filtering at the end of the
        // countdown see the chosen channel.
        this.selectedOtpChannel = otpChannel
        if (otpChannel.type == "WA") {
            WhatsAppOtpHelper.onSendOtp()
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Wait for a running PoW calculation so its nonce can be sent along.
            try {
                // Copied to a local so that the check and the join use the same job even if
                // calculatePow replaces powJob meanwhile.
                val powJob = this@ChallengeOTPViewModel.powJob
                val isJobActive = powJob?.isActive ?: false
                if (isJobActive) {
                    sendEvent(ViewEvent.Loading(true))
                    // Loading is shown only when there is something to wait for; join suspends
                    // until that job ends, so the powNonce read below reflects the finished
                    // calculation.
                    powJob?.join()
                }
            } catch (e: Throwable) {
                //... do nothing
            }
            challengeRepo.sendOTP(
                otpChannel.type,
                token,
                captchaType,
                captchaToken,
                powNonce = powNonce
            )
                .asFlowResource()
                .onRunning {
                    sendEvent(ViewEvent.Loading(true))
                }
                .onSuccess {
                    // A response without a token is stored as null and later read back as "".
                    setVerifyOtpToken(it?.token)
                    val localToken = loadVerifyOtpToken()
                    if(localToken != null) {
                        sendEvent(ViewEvent.ShowVerifyToken(localToken))
                    }
                    // After each successful send the old nonce is dropped and a new one is
                    // computed from the new verify token, so a later resend waits on a fresh nonce
                    // whenever CalculatePow has set a level.
                    if (powLevel != null) {
                        val token = loadVerifyOtpToken()
                        if(token.isNotEmpty()) {
                            powNonce = null
                            calculatePow(powLevel ?: -1, token)
                        }
                    }
                    // The countdown starts only after a successful send; error paths leave the
                    // channel state unchanged.
                    startCountDown(otpChannel)
                    sendOtpAnalytics(true, null, null, it?.token)
                }
                .onErrorWithExtra { _, code, message, extra ->
                    if (code == "NEED_CAPTCHA") {
                        // The extra arrives as gson's LinkedTreeMap; if it is not a map or has no
                        // string captchaType, null is passed on.
                        val captchaType = (extra as? LinkedTreeMap<*, *>)?.get("captchaType") as? String
                        // The channel travels as JSON so the captcha screen can send again on the
                        // same channel.
                        sendEvent(
                            ViewEvent.Navigate(
                                "/path/ChallengeOTPActivity",
                                bundleOf(
                                    "otp_Channel" to JsonUtils.toJson(otpChannel),
                                    "key_challenge_captcha_type" to captchaType
                                )
                            )
                        )
                    } else {
                        dispatchError(code, message, extra)
                        sendOtpAnalytics(false, code, message, token)
                    }
                }
                .catch {
                    // Clears the loading state and reports the exception as a generic error.
                    sendEvent(ViewEvent.Loading(false))
                    // A null code sends the exception message down the toast branch of
                    // dispatchError.
                    dispatchError(null, it.message, null)
                    sendOtpAnalytics(false, null, it.message, token)
                }.collect()
        }
    }

    private fun startCountDown(
        otpChannel: OTPChannel,
    ) {
        viewModelScope.launch {
            countDownTimer(
                onStart = {
                    setState {
                        // While the countdown runs, both switching channels and resending are
                        // turned off.
                        copy(
                            channelState = ChannelState.Selected(otpChannel),
                            canSwitchChannel = false,
                            canResend = false
                        )
                    }
                    sendEvent(ViewEvent.CountdownRunning(true))
                }, onTick = {
                    setState {
                        copy(countdown = it)
                    }
                }, onFinished = {
                    /** only when end */
                    val list =
                        channelMaps.filter { !it.keys.contains(selectedOtpChannel?.type) }
                    val otpChannels = toOtpChannels(list)
                    setState {
                        // Example: with channelMaps [{SMS:…},{WA:…}] and WA selected, [{SMS:…}]
                        // remains, so switching is allowed; with only WA, the list is empty and
                        // switching depends on hasChallenge().
                        copy(
                            channelState = ChannelState.Available(otpChannel, otpChannels),
                            canSwitchChannel = otpChannels.isNotEmpty() || hasChallenge(),
                            canResend = hasChallenge()
                        )
                    }
                    sendEvent(ViewEvent.CountdownRunning(false))
                },
            ).collect()
        }
    }

    protected fun handleAction(viewAction: ViewAction) {
        when (viewAction) {
            is ViewAction.SendOtp -> {
                sendOtp(
                    viewAction.token,
                    viewAction.channel,
                    viewAction.captchaType,
                    viewAction.captchaToken
                )
            }

            is ViewAction.VerifyOtp -> {
                viewModelScope.launch(Dispatchers.IO) {
                    // Verification uses the token saved by the last successful send, or "" if
                    // there was none.
                    challengeRepo.verifyOTP(viewAction.code, loadVerifyOtpToken())
                        .asFlowResource()
                        .onRunning {
                            sendEvent(ViewEvent.Loading(true))
                        }
                        .onSuccess {
                            verifyOtpAnalytics(true, null, null, it?.token)
                            // This only sends an event; the countdown flow started by
                            // startCountDown is not cancelled here.
                            sendEvent(ViewEvent.CountdownRunning(false))
                            val userId = it?.userId
                            // The view gets "" when the response carries no token.
                            sendEvent(ViewEvent.Verified(it?.token ?: "", userId))
                        }.onErrorWithExtra { _, code, message, extra ->
                            verifyOtpAnalytics(false, code, message, loadVerifyOtpToken())
                            // On both failure paths Reset is sent before the error event is
                            // dispatched.
                            sendEvent(ViewEvent.Reset)
                            dispatchError(code, message, extra)
                        }.catch {
                            sendEvent(ViewEvent.Loading(false))
                            verifyOtpAnalytics(false, null, it.message, loadVerifyOtpToken())
                            sendEvent(ViewEvent.Reset)
                            dispatchError(null, it.message, null)
                        }.collect()
                }
            }

            is ViewAction.Init -> {
                channelMaps = viewAction.channels
                // Whether a challenge is present later decides whether resend and switching unlock
                // at the end of the countdown.
                challenge = ChallengeState.from(viewAction.challenge)
                canResend = viewAction.canResend
                // With a default channel the code is sent at once, and the Selected state lists
                // only the maps that have that type as a key, the opposite of the filter used when
                // the countdown ends.
                val channel = OtpChannelUtils.findDefaultChannel(channelMaps)
                if (channel != null) {
                    sendOtp(viewAction.token, channel)
                    setState {
                        val list = channelMaps.filter { it.keys.contains(channel.type) }
                        val otpChannels =
                            toOtpChannels(list)
                        copy(
                            channelState = ChannelState.Selected(channel, otpChannels)
                        )
                    }
                } else {
                    // With no default channel the user chooses from all maps, and resend needs
                    // both a challenge and the flag from Init.
                    setState {
                        copy(
                            channelState = ChannelState.Idle(channelMaps),
                            canResend = hasChallenge() && canResend
                        )
                    }
                }
            }
            is ViewAction.CalculatePow -> {
                // The level is saved before computing so that each later successful send repeats
                // the calculation.
                powLevel = viewAction.level
                calculatePow(viewAction.level, viewAction.source)
            }
        }
    }
}
