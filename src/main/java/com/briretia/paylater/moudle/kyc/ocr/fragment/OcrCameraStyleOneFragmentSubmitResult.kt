/*
 * Callable that hands the submitted modules to the parent as a fragment result under the
 * camera-one key, flagged as a move to the next step.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.fragment.app.setFragmentResult
import androidx.core.os.bundleOf
import com.briretia.commonbiz.network.CreditApplicationModule

internal class OcrCameraStyleOneFragmentSubmitResult(private val fragment: OcrCameraStyleOneFragment) : (List<CreditApplicationModule>?) -> Unit {
    override fun invoke(submitResult: List<CreditApplicationModule>?) {
        // A null list still goes into the bundle, so the receiver must handle a missing
        // submit_result.
        fragment.setFragmentResult(
            "fragment_request_key_camera_one",
            bundleOf(
                "fragment_action_next" to true,
                "submit_result" to submitResult
            )
        )
    }
}
