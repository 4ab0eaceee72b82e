/*
 * Callback that calls capturePhoto(false) on the fragment it was built with.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

class SetUIStatusCapture6(private val fragment: OcrCameraStyleTwoFragment) : () -> Unit {
    override fun invoke() {
        fragment.capturePhoto(false)
    }
}
