/*
 * No-argument callback; calling it has no effect.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

object OcrCameraStyleOneFragmentNeverAskAgain2 : () -> Unit {
    operator override fun invoke() {
    }
}
