/*
 * Receives the outcome of an IVS verification started for account deletion and turns it into
 * settings events on the view model. A failed verification reports the deletion request result as
 * a failure. That report carries the original request's message and code, plus the verification's
 * challenges (as JSON), token, scenario and passed flag. An error is reported only when its code
 * is the string ERROR.
 */
package com.briretia.paylater.moudle.main.ui.settings

import com.briretia.core.analytics.ActionCallback
import com.briretia.core.network.data.SecurityVerification
import com.briretia.paylater.challenge.IVSManager
import com.blankj.utilcode.util.GsonUtils

import proto.ActionOuterClass
import proto.EventOuterClass

class DeleteAccountVerificationCallback(
    private val viewModel: CommonSettingsViewModel,
    private val message: String?,
    private val code: String?
) : IVSManager.VerificationCallback {

    override fun onVerificationFailed(securityVerification: SecurityVerification) {
        viewModel.sendEvent(
            SettingsEvent.ActionResult(
                action = ActionOuterClass.Action.DeleteAccountRequestResult,
                analytics = ActionCallback(
                    status = EventOuterClass.StatusMessage.Status.Failure,
                    message = message,
                    code = code
                ),
                data = mapOf(
                    "challenges" to GsonUtils.toJson(securityVerification.challenges),
                    "token" to securityVerification.token,
                    "scenario" to securityVerification.scenario,
                    "passed" to securityVerification.passed?.toString(),
                )
            )
        )
    }

    override fun onVerificationError(data: Map<*, *>) {
        // Any other code, or no code entry at all, sends nothing.
        if (data["code"] == "ERROR") {
            viewModel.sendEvent(SettingsEvent.VerificationFailed)
        }
    }
}
