/*
 * Receives broadcasts and, only when WhatsAppOtpHelper accepts the intent as coming from WhatsApp,
 * logs its error key and message as a debug analytics action.
 */
package com.briretia.paylater.whatsapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BadParcelableException
import com.briretia.core.analytics.AnalyticsTracker
import whatsapp.WhatsAppOtpHelper
import proto.ActionOuterClass

class WaErrorReceiver : BroadcastReceiver() {
    companion object {}

    override fun onReceive(context: Context?, intent: Intent?) {
        // Reading the extras unparcels the intent's bundle, which can throw BadParcelableException
        // on malformed data. This is caught and logged so the receiver does not crash.
        try {
            if (WhatsAppOtpHelper.isFromWhatsApp(intent)) {

                val otpErrorKey = intent?.getStringExtra("error")
                val otpErrorMessage = intent?.getStringExtra("error_message")
                // Nothing is logged unless both the error key and the error message are present.
                if (otpErrorKey != null && otpErrorMessage != null) {
                    AnalyticsTracker.logAction(
                        ActionOuterClass.Action.ATOME_APP_DEBUG,
                        params = mapOf("WaErrorReceiver" to "otpErrorKey: $otpErrorKey otpErrorMessage: $otpErrorMessage")
                    )
                }
            }
        } catch (e: BadParcelableException) {
            e.printStackTrace()
            AnalyticsTracker.logAction(
                ActionOuterClass.Action.ATOME_APP_DEBUG,
                params = mapOf("WaErrorReceiver" to e.message)
            )
        }
    }
}
