/*
 * Wraps credit-application and KYC endpoints of ApiService in cold flows, each emitting the single
 * response of one call. A service instance is created from ApiFactory when a flow is collected, so
 * no network state is shared between calls. Nothing is sent until a caller collects, and each
 * collection repeats the request.
 */
package com.briretia.commonbiz.user

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.ApplicationInfo
import kotlinx.coroutines.flow.flow

class ProcessCreditApplicationRepo(
    private val apiFactory: ApiFactory
) {

    /**
     * Builds a fresh ApiService per call instead of caching one.
     */
    private fun createApiService(): ApiService = apiFactory.create(ApiService::class.java)

    fun bnplSubmit(applicationInfo: ApplicationInfo) = flow {
        emit(createApiService().submitCreditApplication(applicationInfo))
    }

    fun cardSubmit(applicationInfo: ApplicationInfo) = flow {
        emit(
            createApiService().submitCardCreditApplication(
                applicationInfo
            )
        )
    }

    fun cashSubmit(applicationInfo: ApplicationInfo) = flow {
        emit(createApiService().submitCashKyc(applicationInfo))
    }

    /**
     * The suspend modifier is unneeded to build the flow; the request still runs only on
     * collection.
     */
    suspend fun fetchCreditApplicationFlow(
        paymentId: String?,
        entryPoint: String?,
        paymentMethodType: String?,
        referenceId: String?
    ) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        emit(
            apiService.initCreditApplicationFlowV3(
                entryPoint.orEmpty(),
                paymentId,
                paymentMethodType,
                referenceId
            )
        )
    }

    fun newKycSubmit(applicationInfo: ApplicationInfo) = flow {
        emit(createApiService().submitKyc(applicationInfo))
    }

    /**
     * Same endpoint as bnplSubmit, but it accepts a null application.
     */
    suspend fun processCreditApplication(info: ApplicationInfo?) = flow {
        emit(createApiService().submitCreditApplication(info))
    }

    // Cash and card have their own submit endpoints; anything else goes through the KYC submit.
    fun submitByPaymentMethod(
        applicationInfo: ApplicationInfo,
        paymentMethodType: String?
    ) = when (paymentMethodType) {
        "CASH" -> cashSubmit(applicationInfo)
        "CARD" -> cardSubmit(applicationInfo)
        else -> newKycSubmit(applicationInfo)
    }
}
