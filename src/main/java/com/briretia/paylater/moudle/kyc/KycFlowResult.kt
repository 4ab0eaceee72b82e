package com.briretia.paylater.moudle.kyc

/** How starting a KYC flow ended: [Completed] with the flow's answer (true: the flow was opened). */
sealed class KycFlowResult {
    data class Completed(val data: Any?) : KycFlowResult()
}
