package actionhandler

import actionresult.ActionFormResult
import com.briretia.commonbiz.network.ActionForm

/**
 * The callbacks of one action-form run ([ActionFormHandler.start]): [onResult] for a form that
 * failed or was cancelled, [onSuccess] with the handled form, and the native payment data the
 * form may hand to the channel.
 */
class ActionFormCallbacks(
    val onResult: (ActionFormResult) -> Unit,
    val onSuccess: (Any?, ActionForm) -> Unit,
    val nativePaymentData: () -> Map<String, Any?>? = { null }
)
