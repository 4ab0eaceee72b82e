/*
 * No-argument callback whose invocation does nothing.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

object OcrCameraStyleOneFragmentHandleFailed : () -> Unit {
    operator override fun invoke() {

    }

}
