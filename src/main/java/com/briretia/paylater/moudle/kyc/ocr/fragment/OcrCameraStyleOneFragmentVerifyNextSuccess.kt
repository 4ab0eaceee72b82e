package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import com.briretia.commonbiz.network.CreditApplicationModule
import com.briretia.commonbiz.network.CreditApplicationResult

internal class OcrCameraStyleOneFragmentVerifyNextSuccess(private val fragment: OcrCameraStyleOneFragment) {
    suspend operator fun invoke(creditApplicationResult: CreditApplicationResult?, data: Any?, returnOneLevel: String?) {
        // processHandler decides the next step. onEnd sends the same keys as
        // OcrCameraStyleOneFragmentSubmitResult, so the parent handles both paths alike.
        fragment.processHandler.handleSuccess(
            viewModel = fragment.kycViewModel,
            creditApplicationResult = creditApplicationResult,
            data = data,
            onEnd = { submitResult: List<CreditApplicationModule>? ->
                fragment.setFragmentResult(
                    "fragment_request_key_camera_one",
                    bundleOf(
                        "fragment_action_next" to true,
                        "submit_result" to submitResult
                    )
                )
            }
        )
    }
}
