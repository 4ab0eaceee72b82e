/*
 * Hands a share sheet's content to the app behind a channel code: WhatsApp, Messenger and Viber by
 * package, SMS through smsto:, COPY_LINK to the clipboard, any other code to the system chooser.
 * TEXT shares "text url" as plain text; IMAGE shares the share image (read permission granted).
 * A target app that is not installed shows the install prompt.
 */
package shareexecutor

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.briretia.commonbiz.R
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.share.executor.ShareTargetType
import sharemodel.ShareContent

object ShareExecutor {
    private val PACKAGES = mapOf(
        "WHATSAPP" to "com.whatsapp",
        "MESSENGER" to "com.facebook.orca",
        "VIBER" to "com.viber.voip",
    )

    fun execute(activity: Activity, code: String, content: ShareContent, type: ShareTargetType) {
        val text = listOfNotNull(content.text?.takeIf { it.isNotEmpty() }, content.url.takeIf { it.isNotEmpty() })
            .joinToString(" ")
        if (code == "COPY_LINK") {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
            ToastUtils.show(activity.getString(R.string.link_copied), ToastType.SUC)
            return
        }
        val image = content.imageUri.takeIf { type == ShareTargetType.IMAGE }
        val intent = when {
            code == "SMS" && image == null ->
                Intent(Intent.ACTION_VIEW, Uri.parse("smsto:")).putExtra("sms_body", text)
            image != null -> Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, image)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            else -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        }
        val target = PACKAGES[code]
        try {
            if (target != null) {
                activity.startActivity(intent.setPackage(target))
            } else if (code == "SMS") {
                activity.startActivity(intent)
            } else {
                activity.startActivity(Intent.createChooser(intent, content.title ?: "Share to"))
            }
        } catch (e: ActivityNotFoundException) {
            ToastUtils.show(activity.getString(R.string.please_install_the_app_to_participate), ToastType.FAIL)
        }
    }
}
