/*
 * Calls the completion handler's complete with a constant true, checking nothing.
 */
package com.briretia.paylater.widget.webview2.bridge

import wendu.dsbridge.CompletionHandler

internal fun uploadDeviceInfoCallback(handler: CompletionHandler<Any>) {
    handler.complete(true)
}
