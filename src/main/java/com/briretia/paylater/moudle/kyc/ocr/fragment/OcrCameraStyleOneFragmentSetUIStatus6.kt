/*
 * Callback that calls takePhoto(false) on the held fragment when invoked.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

class OcrCameraStyleOneFragmentSetUIStatus6(private val fragment: OcrCameraStyleOneFragment) : () -> Unit {
    operator override fun invoke() {
        fragment.takePhoto(false)
    }
}
