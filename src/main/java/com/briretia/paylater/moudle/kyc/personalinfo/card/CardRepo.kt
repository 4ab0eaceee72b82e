/*
 * Submits a card credit application: collecting the flow from submit sends the request through an
 * ApiService and emits its one response.
 */
package com.briretia.paylater.moudle.kyc.personalinfo.card

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.ApplicationInfo
import kotlinx.coroutines.flow.flow
import com.briretia.core.network.ApiFactory

class CardRepo(private val apiFactory: ApiFactory) {

    /**
     * A getter, so apiFactory.create runs on each access.
     */
    private val resolveApiService: ApiService
        get() = apiFactory.create(ApiService::class.java)

    fun submit(applicationInfo: ApplicationInfo) = flow {
        emit(resolveApiService.submitCardCreditApplication(applicationInfo))
    }
}
