/*
 * Reads a contract for a page's openRouter("readContract") call. The contract pages belong to the
 * loan area and are not built yet, so the page is answered with a null result (nothing was read).
 */
package com.briretia.paylater.widget.webview2.bridge

import androidx.fragment.app.FragmentActivity
import kotlinx.serialization.json.JsonObject
import wendu.dsbridge.CompletionHandler

object ContractReader {
    fun read(activity: FragmentActivity, params: JsonObject, handler: CompletionHandler<Any?>) {
        handler.complete(null)
    }
}
