package actionform

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import auth.AuthResult
import bankpage.BankAuthPage
import com.briretia.commonbiz.network.ActionForm
import com.briretia.core.utils.LoadingUtils
import com.briretia.payment.action_form.PaymentOperationUnSupportException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.WeakHashMap

/**
 * Runs the action-form steps of adding a payment method in an activity: a PROCESSING step is the
 * wait before the result is asked for; a REDIRECT step opens the bank's page at the form's url
 * ([BankAuthPage]) and goes on when the bank approves. One step runs per activity.
 */
object ActionFormManager {
    private val supported = setOf("PROCESSING", "REDIRECT")
    private val running = WeakHashMap<Activity, Job>()

    /** Stops the step running in [activity], if any. */
    fun reset(activity: Activity) {
        running.remove(activity)?.cancel()
    }

    fun dismissLoading(activity: Activity) = LoadingUtils.hideLoading(activity)

    /** Tells [onChecked] whether [activity] can run a step of [type]. */
    fun checkAction(activity: Activity, type: String?, viewModel: Any?, onChecked: (Boolean) -> Unit) {
        onChecked(type in supported && !activity.isFinishing)
    }

    fun startAction(activity: FragmentActivity, form: ActionForm, callback: ActionFormCallback) {
        when (form.type) {
            "PROCESSING" -> callback.completionHandler(AuthResult.Success(form.type), form)
            "REDIRECT" -> {
                val url = form.url
                if (url.isNullOrEmpty()) {
                    callback.errorHandler(AuthResult.Failure(null, null, PaymentOperationUnSupportException("The bank page is missing")))
                    return
                }
                reset(activity)
                running[activity] = activity.lifecycleScope.launch {
                    val approved = BankAuthPage.authenticate(url)
                    running.remove(activity)
                    if (approved) {
                        callback.completionHandler(AuthResult.Success(form.type), form)
                    } else {
                        callback.errorHandler(AuthResult.Failure("AUTH_REFUSED", null, null))
                    }
                }
            }
            else -> callback.errorHandler(AuthResult.Failure(null, null, PaymentOperationUnSupportException("Unsupported action form ${form.type}")))
        }
    }
}
