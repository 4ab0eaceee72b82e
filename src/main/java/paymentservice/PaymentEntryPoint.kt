package paymentservice

import com.briretia.paylater.moudle.payment.repo.PaymentRepo

/** What the pay service (created by ARouter, not injected) takes from the app's component. */
interface PaymentEntryPoint {
    fun paymentRepo(): PaymentRepo
}
