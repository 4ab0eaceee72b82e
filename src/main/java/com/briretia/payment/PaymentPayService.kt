/*
 * Confirms payment orders through PaymentRepo and runs any action form the server returns with
 * ActionFormHandler, reporting the outcome to a PaymentCallback. confirmOrder hands a successful
 * response to handlePlaceOrderResult, which parses the response's extra into OrderExtra and starts
 * its action form. Once that form succeeds, a pending order is polled through fetchPaymentResult.
 * A second path, processActionFormForBridge, takes a parameter map from a bridge caller, builds an
 * ActionForm and runs it through processActionForm, then writes the outcome back into that map.
 * Every form run first starts a processing form and starts the real form only if that one reports
 * it started.
 */
package com.briretia.payment

import actionhandler.ActionFormCallbacks
import actionhandler.ActionFormHandler
import actionresult.ActionFormResult
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.ActionForm
import com.briretia.commonbiz.network.ConfirmOrderRequest
import com.briretia.commonbiz.network.ConfirmOrderResult
import com.briretia.commonbiz.network.Order
import com.briretia.commonbiz.network.OrderExtra
import com.briretia.commonbiz.network.OrderStatus
import com.briretia.core.network.vo.asResourceFlow
import com.briretia.core.network.vo.onErrorWithExtra
import com.briretia.core.network.vo.onStart
import com.briretia.core.network.vo.onSuccessWithExtraAndMsg
import com.briretia.core.utils.CoreUtils
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.StringUtils
import com.briretia.paylater.moudle.payment.repo.PaymentRepo
import com.briretia.paylater.moudle.paymentService.IPaymentPayService
import com.briretia.paylater.moudle.paymentService.ProcessStatus
import com.briretia.payment.action_form.PaymentOperationUnSupportException
import com.briretia.payment.channel.PaymentChannel
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import paymentbridge.PaymentBridge
import paymentbridge.ProcessingFormMapper
import paymentservice.PaymentCallback
import paymentservice.PaymentEntryPoint
import di.EntryPointLookup

/**
 * ARouter registers this service under this path, so callers can look it up by the path string.
 */
@Route(path = "/payment/PaymentPayService")
class PaymentPayService : IPaymentPayService, PaymentBridge {
    /**
     * Set only in init, so init must run before confirmOrder or any result fetch, or reading the
     * lateinit field throws.
     */
    private lateinit var paymentRepo: PaymentRepo

    override fun init(context: Context) {
        // The repository comes from a lookup keyed on the application context and
        // PaymentEntryPoint, so the context argument is not used.
        paymentRepo = EntryPointLookup.get(Utils.getApp(), PaymentEntryPoint::class.java).paymentRepo()
    }

    /**
     * The error callback gets a code such as "unknown" or "unsupportedOperateType" plus a
     * description, and the success callback gets the form as handled.
     */
    override fun processActionForm(
        activity: FragmentActivity,
        processingActionForm: ActionForm,
        nativePaymentData: Map<String, Any?>?,
        sucCallback: (ActionForm) -> Unit,
        errCallback: (errCode: String, errDesc: String) -> Unit
    ) {
        // Every ActionFormResult reported here goes to the error mapping, because success arrives
        // through a separate handler in proceedWithActionForm.
        val paymentOperateActionCallback: (ActionFormResult) -> Unit = { result ->
            mapPaymentError(errCallback, result)
        }
        // The lambda gets whether the processing form started, and the real form is started only
        // when that flag is true.
        ActionFormHandler.startWithResult(activity,
            ProcessingFormMapper.makeProcessingDynamicForm(processingActionForm),
            this) { started ->
            proceedWithActionForm(errCallback,
                activity,
                processingActionForm,
                paymentOperateActionCallback,
                sucCallback,
                nativePaymentData,
                started)
        }
    }

    /**
     * The reference is ignored, and whatever ActionFormHandler runs for this activity is
     * cancelled.
     */
    override fun cancelAuth(activity: FragmentActivity, reference: String?) {
        ActionFormHandler.cancel(activity)
    }

    override suspend fun confirmOrder(
        activity: FragmentActivity,
        request: ConfirmOrderRequest,
        callback: PaymentCallback
    ) {
        // A null voucher list is sent as an empty list, and all other request fields are passed
        // through unchanged.
        paymentRepo.confirmOrder(request.paymentId,
            request.productId,
            request.voucherUserRecordIds ?: emptyList(),
            request.atomePlusPoints,
            request.aaclubPaymentInstrumentId,
            request.paymentMethodType,
            request.addOnServices,
            request.currency,
            request.extraInfo)
            .asResourceFlow()
            .onStart { CoreUtils.logEmptyFlow() }
            .onErrorWithExtra { throwable, code, msg, extra ->
                CoreUtils.logEmpty()
                // Server errors reach the callback with the message, extra, throwable and code
                // unchanged.
                callback.onError(msg, extra, throwable, code)
            }
            .onSuccessWithExtraAndMsg { order, extra, message ->
                handlePlaceOrderResult(activity, extra, callback, order, message)
            }
            .catch { CoreUtils.logEmpty() }
            .collect()
    }

    /**
     * Uses PaymentBridge's default body explicitly.
     */
    override fun getCardData() = super<PaymentBridge>.getCardData()

    override fun createBundle(
        channel: PaymentChannel,
        customCardResult: String?
    ): Bundle = super<PaymentBridge>.createBundle(channel, customCardResult)

    /**
     * Maps a failed or cancelled payment form to the callback; a successful form never reaches
     * here.
     */
    private fun onProcessResult(
        callback: PaymentCallback,
        result: ActionFormResult
    ) {
        if (result is ActionFormResult.Error) {
            // An error with no message falls back to the generic advance-payment failure text.
            callback.onError(
                result.message ?: StringUtils.getString(R.string.advance_payment_fail),
                null,
                result.cause,
                null
            )
        } else if (result is ActionFormResult.Cancelled) {
            // A cancelled form is reported as a 3DS failure status, with no order and the
            // payment-failed text.
            callback.onStatus(
                ProcessStatus.THREE_DS_FAILED,
                ConfirmOrderResult(null, StringUtils.getString(R.string.payment_payment_failed), null)
            )
        } else {
            // Any result that is neither Error nor Cancelled is reported as a generic failure with
            // no cause.
            callback.onError(
                StringUtils.getString(R.string.advance_payment_fail),
                null,
                null,
                null
            )
        }
    }

    private fun handlePlaceOrderResult(
        activity: FragmentActivity,
        extra: Any?,
        callback: PaymentCallback,
        order: Order?,
        message: String?
    ) {
        // With no extra there is no action form to run, so the order counts as confirmed at once.
        if (extra == null) {
            CoreUtils.logEmpty()
            callback.onSuccess(ConfirmOrderResult(order, message, null))
            return
        }
        val type = object : TypeToken<OrderExtra>() {}.type
        // extra is turned back into JSON and parsed as OrderExtra, and a parse failure is reported
        // with its exception.
        val orderExtra: OrderExtra = try {
            GsonUtils.fromJson<OrderExtra>(JsonUtils.toJson(extra), type)
        } catch (e: Exception) {
            callback.onError(
                StringUtils.getString(R.string.payment_payment_failed),
                null,
                e,
                null
            )
            return
        }
        val actionForm = orderExtra.actionForm
        if (actionForm == null) {
            CoreUtils.logEmpty()
            // An extra without an action form still means success, and the extra is not passed on.
            callback.onSuccess(ConfirmOrderResult(order, message))
            return
        }
        val paymentOperateActionCallback: (ActionFormResult) -> Unit = { result ->
            onProcessResult(callback, result)
        }
        // The same two-step start is used as in processActionForm: first a processing form, then
        // the order's own form.
        ActionFormHandler.startWithResult(activity,
            ProcessingFormMapper.makeProcessingDynamicForm(actionForm),
            this) { started ->
            onActionFormValidationResult(callback,
                actionForm,
                activity,
                paymentOperateActionCallback,
                order,
                message,
                extra,
                started)
        }
    }

    /**
     * Queries the final order state by id; on success the server's extra goes into the result.
     */
    private suspend fun fetchConfirmOrderResult(orderId: String, callback: PaymentCallback) {
        paymentRepo.fetchPaymentResult(orderId)
            .asResourceFlow()
            .onSuccessWithExtraAndMsg { order, extra, message ->
                CoreUtils.logEmpty()
                callback.onSuccess(ConfirmOrderResult(order, message, extra))
            }
            .onErrorWithExtra { throwable, code, msg, extra ->
                CoreUtils.logEmpty()
                callback.onError(msg, extra, throwable, code)
            }.collect()
    }

    private fun proceedWithActionForm(
        errCallback: (errCode: String, errDesc: String) -> Unit,
        activity: FragmentActivity,
        processingActionForm: ActionForm,
        paymentOperateActionCallback: (ActionFormResult) -> Unit,
        sucCallback: (ActionForm) -> Unit,
        nativePaymentData: Map<String, Any?>?,
        started: Boolean
    ) {
        // If the processing form did not start, the caller gets an "unknown" error and the real
        // form never runs.
        if (!started) {
            errCallback("unknown", StringUtils.getString(R.string.advance_payment_fail))
            return
        }
        // The three lambdas are the result handler, the success handler that passes on the handled
        // form, and the supplier of native payment data.
        ActionFormHandler.start(
            activity, processingActionForm,
            ActionFormCallbacks(
                paymentOperateActionCallback,
                { _, handledForm -> sucCallback(handledForm) },
                { wrapMap(nativePaymentData) }))
    }

    /**
     * Returns the given map unchanged, which may be null.
     */
    private fun wrapMap(nativePaymentData: Map<String, Any?>?) = nativePaymentData

    private fun mapPaymentError(
        errCallback: (errCode: String, errDesc: String) -> Unit,
        result: ActionFormResult
    ) {
        // The generic failure text is the default and is replaced only by a non-null Error
        // message.
        var message: String = StringUtils.getString(R.string.advance_payment_fail)
        if (result is ActionFormResult.Error) {
            message = result.message ?: message
        }
        if (result is ActionFormResult.Error) {
            // An error caused by PaymentOperationUnSupportException gets its own code so callers
            // can tell an unsupported operation apart.
            if (result.cause is PaymentOperationUnSupportException) {
                errCallback("unsupportedOperateType", message)
            } else {
                errCallback("unknown", message)
            }
        } else if (result is ActionFormResult.Cancelled) {
            // On cancel, a non-empty cancel message becomes the error code, otherwise
            // "userCancellationWebAuth" is used, and the description is always the payment-failed
            // text.
            errCallback(if (result.message?.isNotEmpty() == true) result.message
                ?: "userCancellationWebAuth" else "userCancellationWebAuth",
                StringUtils.getString(R.string.payment_payment_failed))
        } else {
            errCallback("unknown", message)
        }
    }

    private fun onActionFormValidationResult(
        callback: PaymentCallback,
        orderResult: ActionForm,
        activity: FragmentActivity,
        paymentOperateActionCallback: (ActionFormResult) -> Unit,
        order: Order?,
        message: String?,
        extra: Any?,
        started: Boolean
    ) {
        if (!started) {
            callback.onError(
                StringUtils.getString(R.string.advance_payment_fail),
                null,
                null,
                null
            )
            return
        }
        // Marks the form as a payment scenario before it starts.
        orderResult.scenario = "Payment"
        ActionFormHandler.start(
            activity, orderResult,
            ActionFormCallbacks(
                paymentOperateActionCallback,
                { _, _ ->
                    onPaymentActionFormStarted(activity, order, message, extra, callback)
                }
            ))
    }

    private fun onPaymentActionFormStarted(
        activity: FragmentActivity,
        order: Order?,
        message: String?,
        extra: Any?,
        callback: PaymentCallback
    ) {
        // Launched in the activity's lifecycleScope, so the work is cancelled if the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            // A pending order is polled for its final result
            if (order?.status == OrderStatus.pending) {
                fetchConfirmOrderResult(order.id.orEmpty(), callback)
            } else {
                CoreUtils.logEmpty()
                callback.onSuccess(ConfirmOrderResult(order, message, extra))
            }
        }
    }

    override fun processActionFormForBridge(
        activity: FragmentActivity,
        function: ((Map<String, Any?>) -> Unit)?,
        parser: () -> Map<String, Any?>
    ) {
        // A mutable copy of the parsed input also serves as the response, so the caller gets its
        // own keys back along with the result fields.
        val paramMap = parser().toMutableMap()
        val intent = paramMap["intent"] as? String
        val referenceNo = paramMap["referenceNo"] as? String
        val actionFormMap = (paramMap["actionForm"] as? Map<String, Any?>)?.toMap().orEmpty()
        // The native data holds the intent, if there is one, and then all entries of the input's
        // "extra" map.
        val nativePaymentData = mutableMapOf<String, Any?>().apply {
            intent?.let { put("intent", it) }
            putAll((paramMap["extra"] as? Map<String, Any?>)?.toMap().orEmpty())
        }
        // A missing or empty referenceNo, or an empty action form map, ends the call with an
        // "unknown" result and no form is started.
        if (referenceNo.isNullOrEmpty() || actionFormMap.isEmpty()) {
            paramMap.apply {
                put("internalCode", "unknown")
                put("message", "referenceNo or actionFormJson must not be null.")
                put("errorDesc", "referenceNo or actionFormJson must not be null.")
            }
            function?.invoke(paramMap)
            return
        }
        // The map goes to JSON and then to ActionForm, and runCatching turns any parse exception
        // into a failed result.
        val actionFormResult =
            kotlin.runCatching { GsonUtils.fromJson(GsonUtils.toJson(actionFormMap), ActionForm::class.java) }
        val actionForm = actionFormResult.getOrNull()
        if (actionFormResult.isFailure || actionForm == null) {
            paramMap.apply {
                put("internalCode", "unknown")
                put("message", "ActionForm parsing error.")
                put("errorDesc", "ActionForm parsing error.")
            }
            function?.invoke(paramMap)
        } else {
            // A non-empty qrStr in the form's exchange data is passed on as native "qrCode".
            actionForm.exchangeData?.get("qrStr")?.takeIf { it.isNotEmpty() }?.let {
                nativePaymentData["qrCode"] = it
            }
            // The scenario is copied only when the input gives one, so a value already set by
            // parsing stays unless it is overridden.
            if (actionFormMap["scenario"] != null) {
                actionForm.scenario = actionFormMap["scenario"] as? String
            }
            // On success the handled form goes through JSON into a plain map, and "extra" is
            // replaced with the native payment data sent to the form.
            processActionForm(activity, actionForm, nativePaymentData, { handledForm ->
                val token = GsonUtils.fromJson<Map<String, Any>>(
                    GsonUtils.toJson(handledForm),
                    object : TypeToken<Map<String, Any>>() {}.type
                )
                paramMap.apply {
                    put("internalCode", "success")
                    put("actionForm", token)
                    put("extra", nativePaymentData)
                }
                function?.invoke(paramMap)
            }) { errCode, errDesc ->
                paramMap.apply {
                    put("internalCode", errCode)
                    put("message", errDesc)
                    put("errorDesc", errDesc)
                }
                function?.invoke(paramMap)
            }
        }
    }
}
