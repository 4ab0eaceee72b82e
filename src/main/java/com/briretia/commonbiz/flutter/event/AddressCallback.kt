/*
 * Answers MethodEvent.getAddressInfo: the address info Flutter returns, as JSON text (null when
 * Flutter gives none or fails).
 */
package com.briretia.commonbiz.flutter.event

import io.flutter.plugin.common.MethodChannel

class AddressCallback(private val callback: (String?) -> Unit) : MethodChannel.Result {
    override fun success(result: Any?) = callback(result?.toString())

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = callback(null)

    override fun notImplemented() = callback(null)
}
