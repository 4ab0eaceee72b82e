/*
 * Exposes the bank-binding API calls as cold flows that each emit one response for callers to
 * collect from coroutines.
 */
package com.briretia.payment.bind.data

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.BindBankAccountReq
import com.briretia.core.network.ApiFactory
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flow

class BindBankAccountRepo(
    private val apiFactory: ApiFactory
) {
    /**
     * The service is created inside the builder, so nothing is sent until collection, and each new
     * collection sends the bind request again.
     */
    fun bindBankAccount(bindBankAccountReq: BindBankAccountReq) =
        flow {
            emit(
                apiFactory.create(ApiService::class.java).bindBankAccount(bindBankAccountReq)
            )
        }

    // The service is resolved when the flow is created; the call runs on collection.
    fun fetchBankList() =
        apiFactory.create(ApiService::class.java)::getBankList.asFlow()

    /**
     * Every collection repeats the lookup for the given id.
     */
    fun fetchBindAccountResult(bindAccountId: String) =
        flow {
            emit(
                apiFactory.create(ApiService::class.java)
                    .getBindAccountResult(bindAccountId)
            )
        }

}
