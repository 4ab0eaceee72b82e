/*
 * Hears how an order confirmation ends: with its result, a failure, or a status with the result.
 */
package paymentservice

import com.briretia.commonbiz.network.ConfirmOrderResult
import com.briretia.paylater.moudle.paymentService.ProcessStatus

/** What [com.briretia.paylater.moudle.paymentService.IPaymentPayService.confirmOrder] reports. */
interface PaymentCallback {
    fun onSuccess(result: ConfirmOrderResult)

    /**
     * All four arguments are nullable, so a failure may lack a message, cause or code.
     */
    fun onError(message: String?, extra: Any?, throwable: Throwable?, code: String?)

    fun onStatus(status: ProcessStatus, result: ConfirmOrderResult)
}
