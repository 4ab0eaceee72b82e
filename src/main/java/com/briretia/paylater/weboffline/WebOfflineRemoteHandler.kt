/*
 * Answers the offline engine's remote requests with diversion data fetched for the current user
 * id. In debug builds, a switch can turn the check off and return an empty response. On failure,
 * it throws while retries remain and then falls back to the default handler.
 */
package com.briretia.paylater.weboffline

import com.briretia.core.utils.AppConfig
import com.briretia.offlinepackage.request.DefaultRemoteHandler
import com.briretia.offlinepackage.request.Request
import com.briretia.offlinepackage.request.Response
import org.json.JSONException
import com.tencent.mmkv.MMKV
import java.io.IOException
import java.net.SocketException

class WebOfflineRemoteHandler : DefaultRemoteHandler() {

    private val webOfflineRepo = WebOfflineProvider.webOfflineRepo

    private val userRepo = WebOfflineProvider.userRepo

    @Throws(IOException::class, JSONException::class)
    override fun requestRemote(request: Request): Response<*> {
        // 调试开关关闭时跳过离线包更新检查
        if (AppConfig.isDebug) {
            val enable = MMKV.mmkvWithID("_debug_info")
                .getBoolean("mmkvOfflineCheckUpdateEnable", true)
            // An empty map response stands for "no update data" without any network call.
            if (!enable) return Response(mapOf<String, Any>())
        }
        // Null when there is no user info, and it is passed on as null.
        val tenantId = userRepo.getUserInfo()?.userId
        return kotlin.runCatching {
            val list = webOfflineRepo.getDiversionData(tenantId)
            Response(list)
        }.getOrElse {
            // For example, with maxRetry 3 and requestTimes 1 this throws SocketException. Once
            // requestTimes reaches 3, the default handler's request is used instead.
            if (request.maxRetry > request.requestTimes) {
                throw SocketException("request DiverSion Data error")
            }
            super.requestRemote(request)
        }
    }
}
