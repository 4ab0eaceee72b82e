/*
 * Defines the keys shared by the code that builds launch arguments and the code that reads them
 * back from an intent, a bundle or fragment arguments. When a key is missing or holds another
 * type, the readers fall back to NoneChannel, an empty bundle or null.
 */
package webview

import android.content.Intent
import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.briretia.payment.channel.PaymentChannel
import com.briretia.payment.channel.base.WebConfig

private const val EXTRA_WEB_CONFIG = "EXTRA_WEB_CONFIG"
private const val EXTRA_CHANNEL_TYPE = "EXTRA_CHANNEL_TYPE"
private const val EXTRA_CONFIG_EXTRAS = "EXTRA_CONFIG_EXTRAS"

fun channelFromIntent(intent: Intent?): PaymentChannel {
    return (intent?.getSerializableExtra(EXTRA_CHANNEL_TYPE) as? PaymentChannel)
        ?: PaymentChannel.NoneChannel
}

fun channelFromBundle(bundle: Bundle?): PaymentChannel {
    return (bundle?.getSerializable(EXTRA_CHANNEL_TYPE) as? PaymentChannel)
        ?: PaymentChannel.NoneChannel
}

fun Fragment.getConfigExtras(): Bundle =
    arguments?.getBundle(EXTRA_CONFIG_EXTRAS) ?: bundleOf()

fun Fragment.getWebConfig(): WebConfig? =
    arguments?.getSerializable(EXTRA_WEB_CONFIG) as? WebConfig

/**
 * The channel and config are read back with getSerializable and a safe cast, so values that are
 * not Serializable come back as the fallback defaults.
 */
fun createArguments(
    channel: PaymentChannel,
    webConfig: WebConfig,
    extras: Bundle
): Bundle = bundleOf(
    EXTRA_CHANNEL_TYPE to channel,
    EXTRA_WEB_CONFIG to webConfig,
    EXTRA_CONFIG_EXTRAS to extras
)
