/*
 * Turns an argument bundle into an intent for PaymentWebViewActivity. It maps the result code to
 * Success carrying the returned extras, or to Failure carrying a "reason" extra.
 */
package webview

import result.PaymentResult

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContract

import com.briretia.payment.channel.PaymentChannel
import com.briretia.payment.channel.base.PaymentWebViewActivity

internal class WebViewResultContract : ActivityResultContract<Bundle, PaymentResult>() {

    /**
     * The channel from the last createIntent call is stored so parseResult can tag the result; a
     * second launch on the same contract overwrites it.
     */
    private var channel: PaymentChannel = PaymentChannel.NoneChannel

    override fun createIntent(context: Context, input: Bundle): Intent {
        channel = channelFromBundle(input)
        return Intent(context, PaymentWebViewActivity::class.java).apply {
            putExtras(input)
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): PaymentResult {
        // Any code other than RESULT_OK, including a cancelled activity with no intent, becomes
        // Failure.
        return when (resultCode) {
            Activity.RESULT_OK -> PaymentResult.Success(channel, intent?.extras)
            else -> PaymentResult.Failure(channel, intent?.getStringExtra("reason"))
        }
    }
}
