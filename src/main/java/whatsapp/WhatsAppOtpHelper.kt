package whatsapp

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.content.IntentCompat
import com.blankj.utilcode.util.Utils

/**
 * WhatsApp's hand-off of a one-time code: before a code goes out by WhatsApp the app tells
 * WhatsApp to expect it (the handshake, carrying a PendingIntent that names this app); WhatsApp
 * then hands the code to WhatsAppCodeReceiverActivity, which passes it on to the OTP page waiting
 * for it as a broadcast inside the app ([ACTION_CODE_RECEIVED] with the code under [EXTRA_CODE]).
 */
object WhatsAppOtpHelper {
    const val ACTION_CODE_RECEIVED = "com.briretia.paylater.whatsapp.CODE_RECEIVED"
    const val EXTRA_CODE = "code"

    private const val ACTION_OTP_REQUESTED = "com.whatsapp.otp.OTP_REQUESTED"
    private const val EXTRA_CALLER_IDENTITY = "_ci_"
    private val WHATSAPP_PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")

    /** The handshake, to WhatsApp and WhatsApp Business: a code for this app is on its way. */
    fun onSendOtp() {
        val app = Utils.getApp()
        val identity = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        WHATSAPP_PACKAGES.forEach {
            app.sendBroadcast(Intent(ACTION_OTP_REQUESTED).setPackage(it).putExtra(EXTRA_CALLER_IDENTITY, identity))
        }
    }

    /** Whether [intent] came from WhatsApp: it carries a PendingIntent that WhatsApp created. */
    fun isFromWhatsApp(intent: Intent?): Boolean {
        val identity = intent?.let { IntentCompat.getParcelableExtra(it, EXTRA_CALLER_IDENTITY, PendingIntent::class.java) }
        return identity?.creatorPackage in WHATSAPP_PACKAGES
    }

    /** Hands [code] to the OTP page; there is nothing to hand on without one. */
    fun onCodeReceived(context: Context, code: String?) {
        if (code.isNullOrEmpty()) return
        context.sendBroadcast(Intent(ACTION_CODE_RECEIVED).setPackage(context.packageName).putExtra(EXTRA_CODE, code))
    }
}
