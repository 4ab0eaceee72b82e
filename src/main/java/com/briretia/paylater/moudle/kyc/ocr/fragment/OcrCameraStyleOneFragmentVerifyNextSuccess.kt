/*
 * Feeds the credit application result and the extra data to the process handler with the KYC view
 * model. The handler's onSuccessNotTracked path forwards the module list to the parent through the
 * submit callback.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.CreditApplicationResult

internal class OcrCameraStyleOneFragmentVerifyNextSuccess(private val fragment: OcrCameraStyleOneFragment) {
    suspend operator fun invoke(creditApplicationResult: CreditApplicationResult?, data: Any?, returnOneLevel: String?) {
        fragment.processHandler.handleSuccess(
            processViewModel = fragment.kycViewModel,
            result = creditApplicationResult,
            extra = data,
            onSuccessNotTracked = { submitResult: List<CreditApplicationModule>? ->
                OcrCameraStyleOneFragmentSubmitResult(fragment)(submitResult)
            }
        )
    }
}
