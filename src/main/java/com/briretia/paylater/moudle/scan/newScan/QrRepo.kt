/*
 * Exposes the payment-check and card-QR posting requests as cold flows, so each network call runs
 * only when a collector starts and then emits its single response.
 */
package com.briretia.paylater.moudle.scan.newScan

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.CardQrReq
import com.briretia.commonbiz.network.CheckPaymentReq
import kotlinx.coroutines.flow.flow

class QrRepo(
    private val apiFactory: ApiFactory,
) {

    fun checkQrPayment(fullUrl: String, source: String?) = flow {
        // A service instance is created on each collection, inside the flow block.
        val apiService = apiFactory.create(ApiService::class.java)
        val response = apiService.checkPayment(CheckPaymentReq(fullUrl, source))
        emit(response)
    }

    fun postQrResult(result: String, scanFrom: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        val response = apiService.consultPayout(CardQrReq(result, scanFrom))
        emit(response)
    }
}
