/*
 * Wraps three payment-binding API calls as cold flows: each call builds a fresh ApiService from
 * the factory when collected and emits that call's single response, so no request is sent until
 * something collects the flow.
 */
package com.briretia.payment.v1.bind.data

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.PaymentBindingInitReq
import com.briretia.commonbiz.network.PaymentBindingResultReq
import kotlinx.coroutines.flow.flow

class BindPaymentMethodRepo(
    private val apiFactory: ApiFactory,
) {
    /**
     * Errors from creating the service or from the request are not caught here and reach the
     * collector.
     */
    fun getPaymentEntity() = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        emit(apiService.getPaymentEntity())
    }

    fun initPaymentMethodBinding(req: PaymentBindingInitReq) =
        flow {
            val apiService = apiFactory.create(ApiService::class.java)
            emit(apiService.initPaymentBinding(req))
        }

    fun verifyPaymentBindingResult(req: PaymentBindingResultReq) =
        flow {
            val apiService = apiFactory.create(ApiService::class.java)
            emit(apiService.getPaymentBindingResult(req))
        }
}
