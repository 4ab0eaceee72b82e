/*
 * Exposes payment, order and repayment network calls as cold Kotlin flows. Except
 * fetchOverdueInfo, each method gets an ApiService from the injected ApiFactory inside a flow
 * builder. When the flow is collected, it makes one suspend call and emits that single result.
 * Nothing is sent before collection, and collecting the same flow twice sends the request twice.
 * fetchOverdueInfo instead creates its ApiService as soon as the method is called, and only the
 * getOverdueInfo call waits for collection. No state is kept between calls beyond the two injected
 * collaborators, and a failure from a service call reaches the collector uncaught.
 */
package com.briretia.paylater.moudle.payment.repo

import com.briretia.commonbiz.network.AddOnServiceRequest
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.AtomeCardPaymentReference
import com.briretia.commonbiz.network.CancelOrderReq
import com.briretia.commonbiz.network.CardRepaymentReq
import com.briretia.commonbiz.network.CheckPaymentReq
import com.briretia.commonbiz.network.ConfirmOrderReq
import com.briretia.commonbiz.network.ConfirmPaymentReq
import com.briretia.commonbiz.network.ContractExtraInfo
import com.briretia.commonbiz.network.CreatePaymentReq
import com.briretia.commonbiz.network.OrderPlanResp
import com.briretia.commonbiz.network.PaymentActionReq
import com.briretia.commonbiz.network.PaymentIntentReq
import com.briretia.commonbiz.network.PaymentIntentResultReq
import com.briretia.commonbiz.network.PaymentResultReq
import com.briretia.commonbiz.network.SimplePaymentIntentReq
import com.briretia.commonbiz.service.AppsFlyerService
import com.briretia.core.network.ApiFactory
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flow

/**
 * apiFactory supplies an ApiService for every call, while appsFlyer is read only by confirmOrder
 * to attach the tracking id.
 */
class PaymentRepo(private val apiFactory: ApiFactory, private val appsFlyer: AppsFlyerService) {

    fun checkQrPayment(fullUrl: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        // fullUrl is wrapped unchanged in a CheckPaymentReq; no parsing or validation of the URL
        // happens here.
        val result = apiService.checkPayment(CheckPaymentReq(fullUrl))
        emit(result)
    }

    fun confirmOrder(
        paymentId: String,
        productId: String,
        voucherIds: List<String>,
        atomePlusPoints: Int,
        aaclubPaymentInstrumentId: String?,
        paymentMethodType: String?,
        addOnService: List<AddOnServiceRequest>?,
        currency: String?,
        extraInfo: ContractExtraInfo?
    ) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        // The first six arguments are positional and must stay in ConfirmPaymentReq's constructor
        // order. The AppsFlyer id is fetched at collection time, not when confirmOrder is called,
        // and currency is sent as interestCurrency.
        val req = ConfirmPaymentReq(
            paymentId,
            productId,
            voucherIds,
            atomePlusPoints,
            aaclubPaymentInstrumentId,
            paymentMethodType,
            appsFlyerTrackingId = appsFlyer.getAppsFlyerId(),
            appliedAddOnServices = addOnService,
            discountExtraInfo = extraInfo,
            interestCurrency = currency
        )
        // The confirmation request is posted through createOrder.
        val result = apiService.createOrder(req)
        emit(result)
    }

    fun createPayment(amount: Double, currency: String, merchantId: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        val req = CreatePaymentReq(amount, currency, merchantId)
        val result = apiService.createPayment(req)
        emit(result)
    }

    fun fetchMerchantInfoFlow(merchantId: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        val result = apiService.getMerchantInfo(merchantId)
        emit(result)
    }

    // Wraps the service's suspend call into a single-value flow
    fun fetchOverdueInfo() = (apiFactory.create(ApiService::class.java)::getOverdueInfo).asFlow()

    fun fetchPaymentResult(orderId: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        // The result is read through getOrderPlacement, keyed only by orderId.
        val result = apiService.getOrderPlacement(orderId)
        emit(result)
    }

    fun getOverdueRepaymentDetail(paymentReferenceId: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        val result = apiService.getRepaymentDetail(paymentReferenceId)
        emit(result)
    }

    fun atomeCardGetResult(id: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        // This calls the same getRepaymentResult endpoint as fetchCardPaymentIntentResult, so for
        // a given id both flows emit the same response type.
        val result = apiService.getRepaymentResult(id)
        emit(result)
    }

    fun cancelOrder(orderId: String, cancelReason: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)

        // Only the reason goes into the request body; orderId is passed to cancelOrder as a
        // separate argument.
        val req = CancelOrderReq(cancelReason)
        val result = apiService.cancelOrder(orderId, req)

        emit(result)
    }

    fun confirmOrderWithAction(orderId: String, action: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)

        // The action string is nested two levels deep, a PaymentActionReq inside a
        // ConfirmOrderReq, before it is sent with orderId.
        val req = ConfirmOrderReq(PaymentActionReq(action))
        val result = apiService.confirmOrderPayment(orderId, req)

        emit(result)
    }

    fun fetchCardPaymentIntent(cardRepaymentReq: CardRepaymentReq) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        val result = apiService.createRepaymentIntent(cardRepaymentReq)
        emit(result)
    }

    fun fetchCardPaymentIntentResult(id: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        val result = apiService.getRepaymentResult(id)
        emit(result)
    }

    fun fetchCashPaymentIntent(cashRepaymentReq: CardRepaymentReq) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        // Cash repayment reuses the CardRepaymentReq type but posts it to createCashManualRepay
        // instead of createRepaymentIntent.
        val result = apiService.createCashManualRepay(cashRepaymentReq)
        emit(result)
    }

    fun fetchCashPaymentIntentResult(id: String, displayName: String, logoUrl: String, storePIUrl: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        // The display name, logo URL and store URL are packed positionally into a PaymentResultReq
        // and sent alongside the id.
        val req = PaymentResultReq(displayName, logoUrl, storePIUrl)
        val result = apiService.getCashRepaymentResult(id, req)
        emit(result)
    }

    fun fetchOrderPlans(
        paymentId: String,
        voucherUserRecordIds: List<String>,
        appActionSource: String?,
        atomePlusPoints: Int?,
        productId: String?,
        paymentMethodType: String?,
        aaclubPaymentInstrumentId: String?
    ) = flow {
        val apiService = apiFactory.create(ApiService::class.java)

        // The request body is built as an OrderPlanResp, with arguments in its constructor order.
        // atomePlusPoints is turned into a string, so 150 is sent as "150" and null stays null.
        val orderPlanReq = OrderPlanResp(
            paymentId,
            voucherUserRecordIds,
            appActionSource,
            atomePlusPoints?.toString(),
            productId,
            paymentMethodType,
            aaclubPaymentInstrumentId
        )
        val result = apiService.createOrderPlan(orderPlanReq)
        emit(result)
    }

    fun fetchPaymentIntent(paymentIntentReq: PaymentIntentReq) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        val result = apiService.createPaymentIntent(paymentIntentReq)
        emit(result)
    }

    fun fetchPaymentIntentResult(req: PaymentIntentResultReq) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        val result = apiService.getPaymentIntentResult(req)
        emit(result)
    }

    fun manualRepayIntent(
        req: AtomeCardPaymentReference
    ) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        // The caller's AtomeCardPaymentReference is passed through unchanged to
        // createAtomCardRepaymentIntent.
        val result = apiService.createAtomCardRepaymentIntent(req)
        emit(result)
    }

    fun orderDetail(orderId: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        val result = apiService.getOrderDetailByOrderId(orderId)
        emit(result)
    }

    fun sendPaymentIntent(paymentIntent: SimplePaymentIntentReq) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        // Nothing is built here: the caller's SimplePaymentIntentReq goes straight to
        // createSimplePaymentIntent, whereas fetchPaymentIntent sends a full PaymentIntentReq to
        // createPaymentIntent.
        val result = apiService.createSimplePaymentIntent(paymentIntent)
        emit(result)
    }
}
