package actionform

import actionhandler.ActionFormCallbacks
import actionhandler.ActionFormHandler
import actionresult.ActionFormResult
import android.app.Activity
import androidx.fragment.app.FragmentActivity
import auth.AuthResult
import com.briretia.commonbiz.network.ActionForm
import com.briretia.core.utils.LoadingUtils
import com.briretia.payment.action_form.PaymentOperationUnSupportException

/**
 * Runs the action-form steps of adding a payment method in an activity: a PROCESSING step is the
 * wait before the result is asked for; a REDIRECT step opens the bank's page at the form's url and
 * goes on when the bank approves. The step itself is [ActionFormHandler]'s (the pay flow's runner,
 * one run per activity); this object answers in the adding page's [ActionFormCallback] terms.
 */
object ActionFormManager {
    private val supported = setOf("PROCESSING", "REDIRECT")

    /** Stops the step running in [activity], if any. */
    fun reset(activity: Activity) = ActionFormHandler.cancel(activity)

    fun dismissLoading(activity: Activity) = LoadingUtils.hideLoading(activity)

    /** Tells [onChecked] whether [activity] can run a step of [type]. */
    fun checkAction(activity: Activity, type: String?, viewModel: Any?, onChecked: (Boolean) -> Unit) {
        onChecked(type in supported && !activity.isFinishing)
    }

    fun startAction(activity: FragmentActivity, form: ActionForm, callback: ActionFormCallback) {
        if (form.type !in supported) {
            callback.errorHandler(AuthResult.Failure(null, null, PaymentOperationUnSupportException("Unsupported action form ${form.type}")))
            return
        }
        ActionFormHandler.start(activity, form, ActionFormCallbacks(
            onResult = { result ->
                callback.errorHandler(
                    when (result) {
                        // The bank did not approve.
                        is ActionFormResult.Cancelled -> AuthResult.Failure("AUTH_REFUSED", null, null)
                        is ActionFormResult.Error -> AuthResult.Failure(
                            null, null, result.cause ?: PaymentOperationUnSupportException(result.message.orEmpty())
                        )
                    }
                )
            },
            onSuccess = { _, handled -> callback.completionHandler(AuthResult.Success(handled.type), handled) },
        ))
    }
}
