/*
 * Wraps three payment-binding API calls as cold flows that each emit one response; nothing runs
 * until a flow is collected, and the flows share no state.
 */
package com.briretia.payment.bind.data

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.PaymentBindingInitReq
import com.briretia.commonbiz.network.PaymentBindingResultReq
import kotlinx.coroutines.flow.flow

class BindPaymentMethodRepo(private val apiFactory: ApiFactory) {

    fun getPaymentEntity() = flow {
        // The service is created inside the flow on every collection, so each collector sends its
        // own request.
        val apiService = apiFactory.create(ApiService::class.java)
        emit(apiService.getPaymentEntity())
    }

    fun initPaymentMethodBinding(req: PaymentBindingInitReq) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        emit(apiService.initPaymentBinding(req))
    }

    fun verifyPaymentBindingResult(req: PaymentBindingResultReq) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        emit(apiService.getPaymentBindingResult(req))
    }

}
