/*
 * Uploads the device's app instance ID to the backend, keyed by user and ID. reportOnLogin
 * requires a logged-in user with a userId, then asks the mobile service for the ID through a
 * callback. uploadIfChanged drops empty IDs and pairs the cache already holds. upload sends an app
 * event on a background coroutine and records the pair only after success, so a failed upload is
 * tried again on the next report. clearCache forgets every pair, so the next report uploads again.
 */
package com.briretia.paylater.service.message

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.AppEvent
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccess
import com.briretia.paylater.service.message.data.AppInstanceIdCache
import com.briretia.core.service.IMobileService
import timber.log.Timber
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

class AppInstanceIdReporter(
    private val userRepo: UserRepo,
    private val iMobileService: IMobileService,
    private val cache: AppInstanceIdCache,
    private val apiFactory: ApiFactory
) {
    fun clearCache() {
        cache.clear()
    }

    fun reportOnLogin() {
        if (!userRepo.isLoggedIn()) return
        val userId = userRepo.getUserInfo()?.userId ?: return
        // The userId read before this request is the one paired with whatever token the callback
        // delivers.
        iMobileService.getAppInstanceId { token ->
            uploadIfChanged(userId, token)
        }
    }

    private fun uploadIfChanged(userId: String, token: String?) {
        if (token.isNullOrEmpty()) return
        // The check is per pair, so a new token for the same user, or the same token for another
        // user, still uploads.
        if (cache.isUploaded(userId, token)) {
            return
        }
        upload(userId, token)
    }

    private fun upload(userId: String, token: String) {
        Timber.d("AppInstanceId: uploading for userId=$userId")
        // GlobalScope ties the upload to no screen, so it runs on even after the caller is gone.
        GlobalScope.launch {
            // The request runs inside a cold flow wrapped by asResource, whose success and error
            // handlers follow; nothing is sent until the trailing collect().
            flow {
                emit(
                    apiFactory.create(ApiService::class.java).postAppEvent(
                        AppEvent(
                            eventCode = "COLLECT_APP_INSTANCE_ID",
                            eventApp = "ANDROID",
                            requestAttributes = mapOf(
                                "appInstanceId" to token,
                                "type" to "FIREBASE"
                            )
                        )
                    )
                )
            }.asResource().onSuccess {
                Timber.d("AppInstanceId: upload success")
                // Saving only on success means an error leaves the pair unrecorded, with the
                // failure merely logged.
                cache.save(userId, token)
            }.onError { throwable, code, msg ->
                Timber.e("AppInstanceId: upload fail: $msg")
            }.collect()
        }
    }
}
