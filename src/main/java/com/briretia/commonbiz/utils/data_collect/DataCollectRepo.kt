/*
 * Keeps a list of strings fetched from the API in a cache held by the companion object, so every
 * instance shares it. getSmsList serves that cache when it is filled and calls the API otherwise.
 * When the flow completes, the action receives either the cache or SmsDefaults.defaultList(). The
 * repository also passes the API factory's cookie jar and form posts straight through.
 */
package com.briretia.commonbiz.utils.data_collect

import com.briretia.commonbiz.network.ApiService
import com.briretia.core.network.ApiFactory
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onSuccess
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion

class DataCollectRepo(private val apiFactory: ApiFactory) {
    companion object {
        private val smsList = mutableListOf<String>()
    }

    suspend fun getSmsList(action: (List<String>) -> Unit) {
        flow {
            // The API is called on every request until a non-empty list arrives; after that the
            // cached copy is served.
            if (smsList.isNotEmpty()) {
                emit(ApiResponse.success(data = smsList.toList()))
            } else {
                emit(apiFactory.create(ApiService::class.java).getSmsList())
            }
        }.asResource()
            .onSuccess { response ->
                if (response?.isNotEmpty() == true) {
                    // Clearing before adding makes a response replace the cache instead of
                    // appending to it.
                    smsList.clear()
                    smsList.addAll(response)
                }
            }.onCompletion {
                // Falls back to the default list when nothing has been cached
                action(
                    if (smsList.isNotEmpty()) smsList.toList() else SmsDefaults.defaultList()
                )
            }.collect()
    }

    /**
     * Passes the factory's cookie jar straight through.
     */
    fun getCookieJar(): PersistentCookieJar = apiFactory.getCookieJar()

    suspend fun postForm(map: Map<String, Any>): ApiResponse<Any> {
        return apiFactory.create(ApiService::class.java).postForm(map)
    }
}
