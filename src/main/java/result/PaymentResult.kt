package result

import android.os.Bundle
import com.briretia.payment.channel.PaymentChannel

/**
 * How a payment step on a [PaymentChannel] ended: [Success] with what the channel handed back
 * (the payment web page's callback query values), or [Failure] with the reason, if any.
 */
sealed class PaymentResult {
    abstract val channel: PaymentChannel

    data class Success(override val channel: PaymentChannel, val extras: Bundle?) : PaymentResult()

    data class Failure(override val channel: PaymentChannel, val message: String?) : PaymentResult()
}
