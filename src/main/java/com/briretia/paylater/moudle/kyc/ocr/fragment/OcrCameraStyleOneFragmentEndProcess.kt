/*
 * Callable that signals the parent, under the same request key the submit callback uses, that the
 * camera flow should end.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult

internal class OcrCameraStyleOneFragmentEndProcess(private val fragment: OcrCameraStyleOneFragment) : () -> Unit {
    override fun invoke() {
        // A detached fragment has no parent manager to deliver the result to, so nothing is sent.
        if (fragment.isAdded) {
            fragment.setFragmentResult(
                "fragment_request_key_camera_one",
                bundleOf(
                    "endProcess" to true
                )
            )
        }
    }
}
