/*
 * Reads a contract for a page's openRouter("readContract") call: {"location": "LOGIN", "displayId": 102}
 * names one of the agreements api/finance/contract/display lists for that location. The agreement opens
 * on the generic web page (its url under the app's base URL when relative, its title on the bar), and the
 * page is answered with it as a JSON object; one that is not listed gets {"code": "CONTRACT_NOT_FOUND"}.
 */
package com.briretia.paylater.widget.webview2.bridge

import androidx.fragment.app.FragmentActivity
import com.alibaba.android.arouter.launcher.ARouter
import com.briretia.commonbiz.R
import com.briretia.commonbiz.application.BaseApplication
import com.briretia.commonbiz.network.ApiService
import com.briretia.core.utils.AppEnv
import com.briretia.core.utils.JsonUtils
import com.briretia.core.utils.ResourceUtils
import com.briretia.paylater.widget.webview2.Argument
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler

object ContractReader {
    suspend fun read(activity: FragmentActivity, params: JsonObject, handler: CompletionHandler<Any?>) {
        val location = (params["location"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        val displayId = (params["displayId"] as? JsonPrimitive)?.contentOrNull
        val contract = runCatching {
            (activity.application as BaseApplication).apiFactory.create(ApiService::class.java).getContractDisplay(location).data
        }.getOrNull()?.contracts?.firstOrNull { it.displayId.toString() == displayId && !it.url.isNullOrEmpty() }
        if (contract == null) {
            handler.complete(
                JSONObject().put("code", "CONTRACT_NOT_FOUND").put("message", ResourceUtils.getString(R.string.cannot_process_request))
            )
            return
        }
        val url = contract.url.orEmpty()
        ARouter.getInstance().build("/path/default_web_view").withSerializable("arguments",
            Argument(loadURL = if (url.startsWith("http")) url else "${AppEnv.getBaseUrl()}${url.removePrefix("/")}", title = contract.title)
        ).navigation(activity)
        handler.complete(JSONObject(JsonUtils.toJsonString(contract)))
    }
}
