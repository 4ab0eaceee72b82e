package paymentbridge

import android.os.Bundle
import com.briretia.payment.action_form.data.CardData
import com.briretia.payment.channel.PaymentChannel

/**
 * What a payment channel's form asks of the app: the card typed for it (none unless a card page
 * set one) and the arguments a channel's page opens with.
 */
interface PaymentBridge {
    fun getCardData(): CardData? = null

    fun createBundle(channel: PaymentChannel, customCardResult: String?): Bundle = Bundle().apply {
        putSerializable("channel", channel)
        customCardResult?.let { putString("customCardResult", it) }
    }
}
