/*
 * A screen with no UI that passes a one-time code from a WhatsApp intent to WhatsAppOtpHelper and
 * then closes.
 */
package com.briretia.paylater.whatsapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.Utils
import whatsapp.WhatsAppOtpHelper
import timber.log.Timber

class WhatsAppCodeReceiverActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (WhatsAppOtpHelper.isFromWhatsApp(intent)) {
            val code = intent.getStringExtra("code")
            WhatsAppOtpHelper.onCodeReceived(Utils.getApp().applicationContext, code)
            // the one-time code itself stays out of the log
            Timber.d("WhatsAppCodeReceiverActivity: code received = ${code != null}")
        }
        // finish runs whether or not the intent passed the check, so the activity never stays on
        // screen.
        finish()
    }
}
