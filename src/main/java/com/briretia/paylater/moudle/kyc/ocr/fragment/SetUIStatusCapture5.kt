/*
 * Callback that calls capturePhoto(true) on the fragment it was built with.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

class SetUIStatusCapture5(private val fragment: OcrCameraStyleTwoFragment) : () -> Unit {
    override fun invoke() {
        fragment.capturePhoto(true)
    }
}
