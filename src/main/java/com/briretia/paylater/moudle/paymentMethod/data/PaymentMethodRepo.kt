/*
 * Exposes payment-method network calls as cold flows. Each function creates an ApiService from the
 * injected ApiFactory inside its flow block, calls one endpoint, and emits that single response.
 * No request runs until a collector subscribes, and any exception thrown by the call reaches the
 * collector.
 */
package com.briretia.paylater.moudle.paymentMethod.data

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.PaymentMethodReq
import com.briretia.commonbiz.network.QueryDeleteBankAccountReq
import kotlinx.coroutines.flow.flow

class PaymentMethodRepo(private val apiFactory: ApiFactory) {

    fun fetchPaymentMethods(source: String, scenario: String, isScbLoan: Boolean?) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        // isScbLoan is passed through unchanged, including null.
        val response = apiService.getPaymentMethods(source, scenario, isScbLoan)
        emit(response)
    }

    fun setPaymentMethodAsPrimary(id: String, type: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        val response =
            apiService.setDefaultPaymentMethod(PaymentMethodReq(type, id))
        emit(response)
    }

    fun delPaymentMethod(id: String, type: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        val response = apiService.deletePaymentMethod(PaymentMethodReq(type, id))
        emit(response)
    }

    fun verifyDeleteAccountResult(req: QueryDeleteBankAccountReq) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        val response = apiService.getDeleteBankAccountResult(req)
        emit(response)
    }

    fun getPaymentMethodsPromos() = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        // The promo key is fixed here rather than supplied by the caller.
        val response = apiService.getPromos("PAYMENT_METHOD_PAYLATER")
        emit(response)
    }
}
