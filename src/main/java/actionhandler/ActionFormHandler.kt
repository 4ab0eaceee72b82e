package actionhandler

import actionresult.ActionFormResult
import android.app.Activity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import bankpage.BankAuthPage
import com.briretia.commonbiz.network.ActionForm
import com.briretia.payment.action_form.PaymentOperationUnSupportException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import paymentbridge.PaymentBridge
import java.util.WeakHashMap

/**
 * Runs the action forms the backend asks for, in an activity: a PROCESSING form is the wait before
 * the real step; a REDIRECT / THREE_DS form opens its bank page ([BankAuthPage]) and goes on when
 * the bank approves. Any other form type is not supported. One run per activity; [cancel] stops it.
 * The pay flow (PaymentPayService) and adding a payment method (actionform.ActionFormManager) both
 * run their forms here.
 */
object ActionFormHandler {
    private val running = WeakHashMap<Activity, Job>()

    /** Starts the processing [form]; [onStarted] gets whether it could start (the page is still there). */
    fun startWithResult(activity: FragmentActivity, form: ActionForm, bridge: PaymentBridge, onStarted: (Boolean) -> Unit) {
        onStarted(!activity.isFinishing && !activity.isDestroyed)
    }

    fun start(activity: FragmentActivity, form: ActionForm, callbacks: ActionFormCallbacks) {
        when (form.type) {
            "PROCESSING" -> callbacks.onSuccess(null, form)
            "REDIRECT", "THREE_DS" -> {
                val url = form.url
                if (url.isNullOrEmpty()) {
                    callbacks.onResult(ActionFormResult.Error("The action form has no page to open."))
                    return
                }
                running[activity]?.cancel()
                running[activity] = activity.lifecycleScope.launch {
                    val approved = BankAuthPage.authenticate(url)
                    running.remove(activity)
                    if (approved) callbacks.onSuccess(null, form) else callbacks.onResult(ActionFormResult.Cancelled())
                }
            }
            else -> callbacks.onResult(
                ActionFormResult.Error(null, PaymentOperationUnSupportException("Unsupported action form ${form.type}"))
            )
        }
    }

    fun cancel(activity: Activity) {
        running.remove(activity)?.cancel()
    }
}
