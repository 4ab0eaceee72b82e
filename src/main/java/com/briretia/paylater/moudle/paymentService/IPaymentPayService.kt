package com.briretia.paylater.moudle.paymentService

import androidx.fragment.app.FragmentActivity
import com.alibaba.android.arouter.facade.template.IProvider
import com.briretia.commonbiz.network.ActionForm
import com.briretia.commonbiz.network.ConfirmOrderRequest
import paymentservice.PaymentCallback

/**
 * The pay service ([PaymentServiceNavigator.getPaymentPayService]): confirms an order and runs
 * the action forms (3DS / redirect steps) the backend asks for, for screens and for web pages.
 */
interface IPaymentPayService : IProvider {
    suspend fun confirmOrder(activity: FragmentActivity, request: ConfirmOrderRequest, callback: PaymentCallback)

    fun processActionForm(
        activity: FragmentActivity,
        processingActionForm: ActionForm,
        nativePaymentData: Map<String, Any?>?,
        sucCallback: (ActionForm) -> Unit,
        errCallback: (errCode: String, errDesc: String) -> Unit
    )

    fun processActionFormForBridge(
        activity: FragmentActivity,
        function: ((Map<String, Any?>) -> Unit)?,
        parser: () -> Map<String, Any?>
    )

    fun cancelAuth(activity: FragmentActivity, reference: String?)
}
