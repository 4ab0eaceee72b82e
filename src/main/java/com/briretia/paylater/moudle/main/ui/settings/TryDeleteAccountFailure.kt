/*
 * Handles a failed delete-account request: it first records a failure result with the server code
 * and message, then picks the user-facing reaction from the code.
 */
package com.briretia.paylater.moudle.main.ui.settings

import com.briretia.core.analytics.ActionCallback
import com.briretia.core.utils.ToastType

import proto.ActionOuterClass
import proto.EventOuterClass

class TryDeleteAccountFailure(
    private val viewModel: CommonSettingsViewModel,
) : suspend (Throwable, String?, String?) -> Unit {

    override suspend fun invoke(cause: Throwable, code: String?, message: String?) {
        viewModel.sendEvent(
            SettingsEvent.ActionResult(
                action = ActionOuterClass.Action.DeleteAccountRequestResult,
                analytics = ActionCallback(
                    status = EventOuterClass.StatusMessage.Status.Failure,
                    message = message,
                    code = code
                )
            )
        )
        // USER_HAS_UNPAID_BILLS gets its own event and no toast, even when a message exists; any
        // other code, null included, takes the toast path.
        when (code) {
            "USER_HAS_UNPAID_BILLS" -> {
                viewModel.sendEvent(SettingsEvent.UnpaidBills)
            }

            else -> {
                // With no message, nothing is shown beyond the failure record.
                if (message != null) {
                    viewModel.sendEvent(
                        SettingsEvent.Toast(ToastType.FAIL, message)
                    )
                }
            }
        }
    }
}
