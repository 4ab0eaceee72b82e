package paymentchannels

import com.briretia.payment.channel.PaymentChannel

/** The app's own pay-later channels: paying on a merchant's web checkout and in the app. */
object PaymentChannelProvider {
    fun getWebAPaylaterChannel(): PaymentChannel.Custom = PaymentChannel.Custom("PAYLATER", "WEB_PAYLATER")

    fun getAppPaylaterChannel(): PaymentChannel.Custom = PaymentChannel.Custom("PAYLATER", "APP_PAYLATER")
}
