/*
 * Callback that starts the held fragment's camera when invoked.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

class OcrCameraStyleOneFragmentSetUIStatus1(private val fragment: OcrCameraStyleOneFragment) : () -> Unit {
    operator override fun invoke() {
        fragment.startCamera()
    }
}
