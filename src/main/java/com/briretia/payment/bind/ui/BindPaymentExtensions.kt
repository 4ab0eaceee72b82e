/*
 * Drives the add-payment-method binding flow as extension functions on
 * BaseAddPaymentMethodActivity. submitActionForm resets ActionFormManager and loads a reference
 * number and action form from the view model. executeActionForm checks the form's type, and
 * handActionForm then starts the action. When the action completes, either a transition page or
 * verifyActionFormResult reads the binding result through actionFormFlow, and handleBindingResult
 * decides whether to start another action, show the asset or report an error. Failures from every
 * stage go through errorHandler, which always clears loading and resets the manager before
 * choosing to finish, show a dialog or show a toast.
 */
package com.briretia.payment.bind.ui

import actionform.ActionFormCallback
import actionform.ActionFormManager
import androidx.lifecycle.lifecycleScope
import auth.AuthResult
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.ActionForm
import com.briretia.commonbiz.network.PaymentBindingResultResp
import com.briretia.commonbiz.router.MessageType
import com.briretia.core.analytics.AnalyticsStatusEvent
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.vo.asResourceFlow
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onLoading
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.AppConfig
import com.briretia.core.utils.LoadingUtils
import com.briretia.core.utils.StringUtils
import com.briretia.core.view.CommonPopup
import com.briretia.payment.action_form.PaymentOperationUnSupportException
import com.briretia.payment.action_form.PaymentSdkInitException
import com.briretia.payment.action_form.PaymentSdkUnSupportException
import com.briretia.payment.bind.ui.base.BaseAddPaymentMethodActivity
import com.briretia.payment.channel.exception.PaymentSdkException
import com.briretia.paylater.challenge.IVSManager
import com.briretia.paylater.moudle.debug.DebugLogger
import com.briretia.paylater.utils.ivsFlow
import com.briretia.core.utils.showToast
import com.google.gson.Gson
import config.ConfigManager
import payments.PaymentErrorChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass.Action
import proto.EventOuterClass.StatusMessage.Status
import session.ActionSession
import session.typeOf

/**
 * Reads the binding result for a completed form and passes it to handleBindingResult. The work is
 * launched on the main dispatcher in lifecycleScope, so it is cancelled along with the activity.
 */
private fun BaseAddPaymentMethodActivity.verifyActionFormResult(actionForm: ActionForm) {
    lifecycleScope.launch(Dispatchers.Main) {
        actionFormFlow(actionForm)
            .onLoading {
                LoadingUtils.showLoading(this@verifyActionFormResult)
            }
            .onError { e, status, msg ->
                ActionFormManager.dismissLoading(this@verifyActionFormResult)
                // An error without a throwable is wrapped as PaymentOperationUnSupportException.
                // Unless PaymentErrorChecker handles the failure first, errorHandler then shows
                // the "not available" dialog instead of a toast.
                errorHandler().invoke(
                    ActionSession.failure(
                        statusCode = status,
                        message = msg,
                        error = e ?: PaymentOperationUnSupportException(
                            StringUtils.getString(R.string.general_the_payment_method_not_available)
                        )
                    )
                )
            }
            .onSuccess {
                // A null payload counts as a failure: loading is dismissed through
                // ActionFormManager and a toast with no message is shown.
                if (it != null) {
                    // The result is handled before loading is dismissed.
                    handleBindingResult(it, actionForm)
                    LoadingUtils.hideLoading(this@verifyActionFormResult)
                } else {
                    ActionFormManager.dismissLoading(this@verifyActionFormResult)
                    showBindError(null)
                }
            }
            .collect()
    }
}

/**
 * Returns a lambda instead of acting directly, so the same handler can be passed as
 * ActionFormCallback's errorHandler or invoked in place. Every outcome first dismisses loading and
 * resets ActionFormManager.
 */
private fun BaseAddPaymentMethodActivity.errorHandler() = { result: AuthResult ->
    LoadingUtils.hideLoading(this@errorHandler)
    ActionFormManager.reset(this@errorHandler)
    when (result) {
        is AuthResult.Success -> {
            // A Success that reaches this handler finishes the activity only when ConfigManager
            // enables its id. Otherwise it is reported as a cancelled card authorization.
            if (ConfigManager.instance.isEnabled(result.id()))
                finish()
            else
                showBindError(StringUtils.getString(R.string.payment_card_auth_canceled))
        }
        is AuthResult.Failure -> {
            // Errors recognised by PaymentErrorChecker are handled there, so only unhandled
            // failures get a dialog or toast here.
            if (!PaymentErrorChecker().handleCommonError(result.code(), result.message())) {
                when (result.error()) {
                    is PaymentOperationUnSupportException,
                    is PaymentSdkInitException,
                    is PaymentSdkUnSupportException,
                    is PaymentSdkException -> {
                        // runOnUiThread keeps the dialog on the main thread, whichever thread
                        // invokes the handler.
                        runOnUiThread {
                            CommonPopup.Builder(this@errorHandler)
                                .setContent(StringUtils.getString(R.string.general_the_payment_method_not_available))
                                .setConfirmText(StringUtils.getString(R.string.ok_upper))
                                .show(this@errorHandler)
                        }
                    }
                    else -> {
                        // Other failures show the result's message, falling back to the generic
                        // payment-method string when the message is null.
                        showBindError(
                            result.message()
                                ?: StringUtils.getString(R.string.auth_requires_payment_method)
                        )
                    }
                }
            }
        }
        else -> {
            // Any other AuthResult subtype shows an error with no message.
            showBindError(null)
        }
    }
}

/**
 * Resubmit the action form once an IVS verification has succeeded
 */
fun BaseAddPaymentMethodActivity.handleIvsMessage(
    messageType: MessageType,
    isVerifySuccess: Boolean,
    messageMap: Map<*, *>
) {
    // Any throwable raised while starting the resubmission is caught: loading is dismissed and an
    // error with no message is shown. messageMap is not read.
    try {
        // Only an IVS message with a successful verification triggers a resubmit; other message
        // types and failed verifications are ignored.
        if (messageType == MessageType.MESSAGE_TYPE_IVS && isVerifySuccess) {
            submitActionForm()
        }
    } catch (e: Throwable) {
        ActionFormManager.dismissLoading(this)
        showBindError(null)
    }
}

/**
 * Init user action form
 */
fun BaseAddPaymentMethodActivity.submitActionForm(bankCode: String? = null) {
    // Resetting first clears manager state from any earlier attempt before a new form is loaded.
    ActionFormManager.reset(this)
    AnalyticsTracker.track(
        action = Action.ATOME_APP_DEBUG,
        params = mapOf("action" to "submitActionForm")
    )
    // On success the form goes to executeActionForm for the type check, and if accepted it is
    // started by handActionForm. Load failures go to reportInitError.
    initActionForm(bankCode, { referenceNo, actionForm ->
        executeActionForm(referenceNo, actionForm = actionForm, showResult = {
            handActionForm(actionForm)
        })
    }, { error, code, msg ->
        reportInitError(error, code, msg)
    })
}

private fun BaseAddPaymentMethodActivity.reportInitError(
    error: Throwable?,
    statusCode: String?,
    msg: String?
) {
    // A null error becomes PaymentSdkInitException, which errorHandler treats as "not available"
    // and answers with the dialog.
    errorHandler().invoke(
        ActionSession.failure(
            statusCode = statusCode,
            message = msg,
            error = error ?: PaymentSdkInitException()
        )
    )
}

/**
 *  Get user ActionForm
 */
private fun BaseAddPaymentMethodActivity.initActionForm(
    bankCode: String?,
    callback: (String, ActionForm) -> Unit,
    error: (Throwable?, String?, String?) -> Unit
) {
    lifecycleScope.launch(Dispatchers.Main) {
        // Request parameters come from the launching intent. Missing string extras are passed as
        // null, and isScbLoan defaults to false.
        val paymentId = intent.getStringExtra("paymentId")
        val paymentMethodType = this@initActionForm.paymentMethodType
        val source = intent.getStringExtra("source")
        val scenario = intent.getStringExtra("scenario")
        val scbLoanGiro = intent.getBooleanExtra("isScbLoan", false)
        viewModel.initPaymentBinding(
            scenario,
            paymentMethodType,
            bankCode,
            source,
            paymentId,
            scbLoanGiro
        )
            .asResourceFlow()
            .ivsFlow { data, _, _ ->
                LoadingUtils.hideLoading(this@initActionForm)
                // When the response carries an IVS challenge, loading is dismissed and the built
                // challenge goes to onVerifyResult instead of the success path.
                onVerifyResult(IVSManager.buildChallenge(data))
            }
            .onLoading {
                LoadingUtils.showLoading(this@initActionForm)
            }
            .onError { e, code, msg -> error(e, code, msg) }
            .onSuccess {
                // Success needs both referenceNo and actionForm. If either is missing, the error
                // callback gets an IllegalArgumentException with a null code and message, which
                // falls into errorHandler's generic branch.
                if (it != null && it.referenceNo != null && it.actionForm != null) {
                    logReferenceNo(it)
                    callback(it.referenceNo!!, it.actionForm!!)
                } else {
                    error(IllegalArgumentException(), null, null)
                }
            }
            .collect()
    }
}

/**
 * Records the reference number as log_id, but only in a debug environment with DebugLogger
 * enabled.
 */
fun logReferenceNo(paymentBindingResultResp: PaymentBindingResultResp) {
    if (AppConfig.isDebug && DebugLogger.isEnabled()) {
        DebugLogger.logParams()["log_id"] = paymentBindingResultResp.referenceNo
    }
}

/**
 * Execute user action form
 */
private fun BaseAddPaymentMethodActivity.executeActionForm(
    referenceNo: String?,
    actionForm: ActionForm?,
    showResult: (() -> Unit)?
) {
    // A null form fails at once with PaymentSdkUnSupportException, before any type check runs.
    if (actionForm == null) {
        errorHandler().invoke(
            ActionSession.failure(
                error = PaymentSdkUnSupportException(
                    StringUtils.getString(R.string.general_the_payment_method_not_available)
                )
            )
        )
        return
    }
    // checkAction reports through its boolean callback whether this activity can run the form's
    // type.
    ActionFormManager.checkAction(
        activity = this,
        type = actionForm.typeOf(),
        viewModel = viewModel
    ) {
        // Accepting the form also needs a non-empty reference number, which is stored in the view
        // model holder before the form is started.
        if (it && !referenceNo.isNullOrEmpty()) {
            viewModel.reference.set(referenceNo)
            showResult?.invoke()
        } else {
            errorHandler().invoke(
                ActionSession.failure(
                    error = PaymentSdkUnSupportException(
                        StringUtils.getString(R.string.general_the_payment_method_not_available)
                    )
                )
            )
            // A rejected form is tracked with its serialized JSON. If Gson fails, runCatching
            // supplies an empty string, so tracking does not throw.
            AnalyticsTracker.track(
                action = Action.SaveClickResult,
                params = mapOf(
                    "paymentMethodType" to paymentMethodType,
                    "referenceNo" to referenceNo.orEmpty(),
                    "asDefault" to viewModel.isDefault().toString(),
                    "actionForm" to
                        runCatching { Gson().toJson(actionForm) }.getOrDefault("")
                )
            )
        }
    }
}

/**
 * Handle user action form
 */
fun BaseAddPaymentMethodActivity.handActionForm(actionForm: ActionForm) {
    AnalyticsTracker.track(
        action = Action.ATOME_APP_DEBUG,
        params = mapOf("action" to "handActionForm", "id" to actionForm.id)
    )
    lifecycleScope.launch(Dispatchers.Main) {
        LoadingUtils.showLoading(this@handActionForm)
        // completionHandler attaches the finished form to the result. If ConfigManager enables the
        // form's type, the transition page opens; otherwise verifyActionFormResult reads the
        // result directly.
        ActionFormManager.startAction(this@handActionForm, actionForm, callback = ActionFormCallback(
            errorHandler = errorHandler(),
            completionHandler = { result, act ->
                result.attachForm(act)
                AnalyticsTracker.track(
                    action = Action.ATOME_APP_DEBUG,
                    params = mapOf("action" to "handActionFormResult", "id" to act.id)
                )
                if (ConfigManager.instance.isEnabled(act.typeOf())) {
                    gotoTranslationPage(act)
                } else {
                    verifyActionFormResult(act)
                }
            }
        ))
    }
}

/**
 * Bank link transition page that checks the action form result
 */
private fun BaseAddPaymentMethodActivity.gotoTranslationPage(actionForm: ActionForm) {
    // Loading is dismissed before the transition page is shown.
    LoadingUtils.hideLoading(this)
    LinkBankTransitionPage.show(this, pageType = "link_account", callback = object : LinkBankCallback<PaymentBindingResultResp> {
        override suspend fun onAction(
            page: LinkBankTransitionPage<PaymentBindingResultResp>,
            onTimer: () -> Unit
        ) = actionFormFlow(actionForm)
            .onSuccess {
                // A null result closes the page, which finishes the activity. "SUCCESS" is handled
                // and tracked, and any other status hands control back to the page through
                // onTimer.
                if (it == null) {
                    onClose()
                } else if (it.bindingStatus == "SUCCESS") {
                    handleBindingResult(it, actionForm)
                    AnalyticsTracker.track(
                        action = Action.BankAccountLinkResult,
                        location = page.getAnalyticsPage(),
                        statusMessage = AnalyticsStatusEvent(Status.Success)
                    )
                } else {
                    onTimer()
                }
            }
            .onError { _, code, msg ->
                AnalyticsTracker.track(
                    action = Action.BankAccountLinkResult,
                        location = page.getAnalyticsPage(),
                    statusMessage = AnalyticsStatusEvent(Status.Failure, msg, code)
                )
                // Errors are tracked with their code and message and shown unless common error
                // handling took them. The activity finishes in either case.
                if (!PaymentErrorChecker().handleCommonError(code, msg)) {
                    showBindError(msg)
                }
                finish()
            }

        override fun onClose() {
            finish()
        }
    })
}

/**
 * Handle binding result
 */
fun BaseAddPaymentMethodActivity.handleBindingResult(
    resp: PaymentBindingResultResp,
    actionForm: ActionForm?
) {
    // The status decides the next step: "PROCESSING" restarts the same form, "ACTION" starts the
    // response's new form, "SUCCESS" shows the asset, and anything else shows an error with no
    // message. Because of the restarts, handActionForm and this method can loop until a final
    // status arrives.
    when (resp.bindingStatus) {
        "PROCESSING" -> {
            AnalyticsTracker.track(
                action = Action.ATOME_APP_DEBUG,
                params = mapOf("action" to "STAT_PROCESSING")
            )
            if (actionForm != null) {
                handActionForm(actionForm)
            } else {
                showBindError(null)
            }
        }
        "ACTION" -> {
            AnalyticsTracker.track(
                action = Action.ATOME_APP_DEBUG,
                params = mapOf("action" to "STAT_ACTION")
            )
            if (resp.actionForm != null) {
                handActionForm(resp.actionForm!!)
            } else {
                showBindError(null)
            }
        }
        "SUCCESS" -> {
            AnalyticsTracker.track(
                action = Action.SaveClickResult,
                statusMessage = AnalyticsStatusEvent(Status.Success),
                params = mapOf(
                    "switch" to if (viewModel.isDefault()) "on" else "off",
                    "cardId" to resp.aaclubPaymentInstrumentId
                )
            )
            // Example: a paymentMethodType of "EDDA" selects linked_bank_account_success, and any
            // other type selects card_added. card_added_default is passed in both cases.
            showPaymentAsset(
                resp.paymentAsset,
                R.string.card_added_default,
                if ("EDDA" == resp.paymentMethodType) {
                    R.string.linked_bank_account_success
                } else {
                    R.string.card_added
                }
            )
        }
        else -> {
            showBindError(null)
        }
    }
}

/**
 * Shared by the verify path and the transition page, so both read the binding result through the
 * same viewModel.executeForm call.
 */
fun BaseAddPaymentMethodActivity.actionFormFlow(
    dstActionForm: ActionForm
) = viewModel.verifyCardBindingResult(dstActionForm).asResourceFlow()

/**
 * Show bind error
 */
private fun BaseAddPaymentMethodActivity.showBindError(message: String?) {
    // Only "EDDA" tracks a SaveAccountResult failure with the message. "USER_CARD" and other types
    // skip tracking, and every type gets the toast.
    when (paymentMethodType) {
        "USER_CARD" -> {
        }
        "EDDA" -> {
            AnalyticsTracker.track(
                action = Action.SaveAccountResult,
                statusMessage = AnalyticsStatusEvent(Status.Failure, message)
            )
        }
        else -> {
        }
    }
    showToast(message)
}
