/*
 * Decodes trigger event names from JSON, mapping sms_collect to SmsCollect.
 */
package com.briretia.paylater.widget.webview2.bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TriggerEventType {
    @SerialName("sms_collect")
    SmsCollect
}
