/*
 * Passes the payload's JSON text and the activity to the ContractHandler router, and wraps any
 * result as a JSONObject for the handler.
 */
package com.briretia.paylater.widget.webview2.bridge

import androidx.fragment.app.FragmentActivity
import com.briretia.core.utils.JsonUtils
import com.briretia.paylater.moudle.contract.ContractHandler
import json.JsonPayload
import org.json.JSONObject
import wendu.dsbridge.CompletionHandler

internal fun openRouter(
    context: Any?,
    obj: JsonPayload,
    handler: CompletionHandler<Any>
) {
    // Throws ClassCastException unless context is a FragmentActivity, and smart-casts it for the
    // calls below.
    context as FragmentActivity
    val json = obj.toString()
    ContractHandler.handleRouter(context, json) {
        // A null router result means the handler is never called.
        it?.let {
            val jsonObject = JSONObject(JsonUtils.toJsonString(it))
            handler.a(jsonObject)
        }
    }
}
