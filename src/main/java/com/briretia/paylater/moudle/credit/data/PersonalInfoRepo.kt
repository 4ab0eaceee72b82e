/*
 * Wraps two remote calls as cold flows and resets one stored entry. Each flow creates its
 * ApiService from apiFactory only when collected, emits the single response and passes any
 * exception to the collector; neither flow reads cache.
 */
package com.briretia.paylater.moudle.credit.data

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.EmailValidateReq
import kotlinx.coroutines.flow.flow
import com.briretia.core.network.ApiFactory
import storage.ProcessStorage

class PersonalInfoRepo(private val apiFactory: ApiFactory) {
    private val cache = ProcessStorage.getInstance().getMmkv("personal_info")
    private val cacheKey = "PERSIONAL_INFO"

    fun fetchMyInfo(code: String, attributes: String, redirectUrl: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        emit(apiService.getMyInfo(code, attributes, redirectUrl))
    }

    fun checkEmail(email: String) = flow {
        val apiService = apiFactory.create(ApiService::class.java)
        emit(apiService.preValidateEmail(EmailValidateReq(email = email)))
    }

    fun clear() {
        // Overwrites the entry under cacheKey with an empty string rather than removing the key.
        cache.encode(cacheKey, "")
    }


}
