package com.briretia.paylater.weboffline

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.OfflineDiversion
import com.briretia.commonbiz.network.WebResource
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.network.ApiFactory
import com.briretia.core.network.data.ApiResponse
import com.briretia.offlinepackage.request.OfflineData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import java.io.IOException

/**
 * The backend's offline/diversion answer for the signed-in user, in the two shapes the app reads
 * it: the legacy update's [WebResource] (h5, config, contract, common) and the offline engine's
 * mode key → [OfflineData] map.
 */
class WebOfflineRepo(private val apiFactory: ApiFactory, private val userRepo: UserRepo) {

    private val api get() = apiFactory.create(ApiService::class.java)

    /**
     * The legacy answer. The online folders it names for the page packages (h5, contract) are
     * kept for the web layer, which serves pages on their hosts from the installed packages.
     */
    fun getWebResource(): Flow<ApiResponse<WebResource>> = flow {
        emit(api.submitOfflineDiversion(OfflineDiversion(userRepo.getUserInfo()?.userId)))
    }.onEach { answer ->
        answer.data?.h5?.cdnPrePath?.let { OfflineDataProvider.cdnPrePathMap[ModeConfig.Web.key] = it }
        answer.data?.contract?.cdnPrePath?.let { OfflineDataProvider.cdnPrePathMap[ModeConfig.Contract.key] = it }
    }

    /** Runs on the caller's thread; throws when the backend cannot be reached or refuses. */
    @Throws(IOException::class)
    fun getDiversionData(tenantId: String?): Map<String, OfflineData> {
        val response = api.requestOfflineDiversion(OfflineDiversion(tenantId)).execute()
        return response.body()?.data ?: throw IOException("offline/diversion answered HTTP ${response.code()}")
    }
}
