/*
 * Callback that calls startFotoapparat on the fragment it was built with.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

class InitViewBindingStartCamera1(private val fragment: OcrCameraStyleTwoFragment) : () -> Unit {
    override fun invoke() {
        fragment.startFotoapparat()
    }
}
