/*
 * Callback that calls takePhoto(true) on the held fragment when invoked.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

class OcrCameraStyleOneFragmentSetUIStatus7(private val fragment: OcrCameraStyleOneFragment) : () -> Unit {
    operator override fun invoke() {
        fragment.takePhoto(true)
    }
}
