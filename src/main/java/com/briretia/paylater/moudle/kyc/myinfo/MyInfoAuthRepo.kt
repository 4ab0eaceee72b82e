/*
 * Wraps the ApiService calls for MyInfo authorization and data as cold flows that each emit one
 * response when collected.
 */
package com.briretia.paylater.moudle.kyc.myinfo

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import kotlinx.coroutines.flow.flow

class MyInfoAuthRepo(private val apiFactory: ApiFactory) : MyInfoAuthRepository {

    /**
     * The service is created from the factory on every access, not cached.
     */
    private val networkApi: ApiService
        get() = apiFactory.create(ApiService::class.java)

    override fun getMyInfoAuthorize(redirectUrl: String?) = flow {
        emit(networkApi.getMyInfoAuthorize(redirectUrl))
    }

    override fun getMyInfoData(state: String) = flow {
        emit(networkApi.getMyInfoData(state))
    }
}
