/*
 * Passes the payload and the activity to ContractReader, which answers the handler with what it
 * read.
 */
package com.briretia.paylater.widget.webview2.bridge

import androidx.fragment.app.FragmentActivity
import kotlinx.serialization.json.JsonObject
import wendu.dsbridge.CompletionHandler

internal fun openRouter(
    context: Any?,
    obj: JsonObject,
    handler: CompletionHandler<Any?>
) {
    // Throws ClassCastException unless context is a FragmentActivity, and smart-casts it for the
    // calls below.
    context as FragmentActivity
    ContractReader.read(context, obj, handler)
}
