/*
 * Sends an NDID submit request: the flow from submit is cold, so each collection calls ndidSubmit
 * once and emits its response.
 */
package com.briretia.paylater.moudle.kyc.personalinfo.ndid.dopa

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.NDIDSubmitReq
import kotlinx.coroutines.flow.flow
import com.briretia.core.network.ApiFactory

class NDIDCreditApplicationRepo(private val apiFactory: ApiFactory) {

    /**
     * Resolved through apiFactory on every access.
     */
    private val apiService: ApiService
        get() = apiFactory.create(ApiService::class.java)

    fun submit(applicationInfo: NDIDSubmitReq) = flow {
        emit(apiService.ndidSubmit(applicationInfo))
    }
}
