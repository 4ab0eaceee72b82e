package com.briretia.paylater.challenge.otp

import android.os.Bundle
import com.briretia.commonbiz.mvi.base.UiAction
import com.briretia.commonbiz.mvi.base.UiEvent
import com.briretia.commonbiz.network.OTPChannel
import com.briretia.core.analytics.ActionCallback
import proto.ActionOuterClass.Action
import com.briretia.commonbiz.mvi.base.ViewState as MviViewState

/**
 * What the OTP page shows: where the code went ([channelState]), whether the user may take
 * another channel or ask again, and the seconds left before a new code may be asked for.
 */
data class ViewState(
    val channelState: ChannelState,
    val canSwitchChannel: Boolean = false,
    val canResend: Boolean = false,
    val countdown: Long = 0,
) : MviViewState

/** The channel of the OTP page's code. */
sealed class ChannelState {
    /** No code sent yet; the user picks one of the step's offers [channels] (maps keyed by channel type). */
    data class Idle(val channels: List<Map<String, Any>> = emptyList()) : ChannelState()

    /** The code went out by [channel]; [channels] are the offers that include it. */
    data class Selected(val channel: OTPChannel, val channels: List<OTPChannel> = emptyList()) : ChannelState()

    /** The countdown is over: the code may go out again by [channel], or by one of [channels]. */
    data class Available(val channel: OTPChannel, val channels: List<OTPChannel>) : ChannelState()
}

/** What the user does on the OTP page. */
sealed class ViewAction : UiAction {
    /**
     * The page opened for a verification step ([challenge] its type) with its offers [channels] and
     * the stage [token]: the code goes out at once by the default channel, if the step has one.
     */
    data class Init(
        val channels: ArrayList<Map<String, Any>>,
        val token: String,
        val challenge: String?,
        val canResend: Boolean,
    ) : ViewAction()

    /** A code by [channel] for the stage [token], with the solved captcha when one was asked for. */
    data class SendOtp(
        val token: String,
        val channel: OTPChannel,
        val captchaType: String? = null,
        val captchaToken: String? = null,
    ) : ViewAction()

    data class VerifyOtp(val code: String) : ViewAction()

    /** Each code request is to carry a proof of work of [level] over [source]. */
    data class CalculatePow(val level: Int, val source: String) : ViewAction()
}

/** What the OTP view model tells its page once. */
sealed class ViewEvent : UiEvent {
    data class Loading(val show: Boolean) : ViewEvent()

    /** A code went out; [token] is the verify token it is checked against. */
    data class ShowVerifyToken(val token: String) : ViewEvent()

    data class CountdownRunning(val running: Boolean) : ViewEvent()

    /** The code was right: [token] is the stage token the verification goes on with. */
    data class Verified(val token: String, val userId: String?) : ViewEvent()

    /** A code was refused: the field is cleared for the next one. */
    object Reset : ViewEvent()

    /** A refused answer, explained inline by the backend's extra ("message"). */
    data class ErrorWithExtra(val extra: Any?) : ViewEvent()

    /** An error that stops the verification, shown in a dialog. */
    data class ErrorDialog(val code: String?, val message: String?) : ViewEvent()

    data class ErrorToast(val code: String?, val message: String?) : ViewEvent()

    /** The backend wants a captcha solved first: [bundle] names its type, [path] is the page it answers. */
    data class Navigate(val path: String, val bundle: Bundle) : ViewEvent()

    data class Track(
        val action: Action,
        val callback: ActionCallback? = null,
        val extraAttrInfo: Map<String, String>? = null,
    ) : ViewEvent()
}
