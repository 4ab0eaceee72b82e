/*
 * Camera error callback that ignores every CameraException it receives.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import io.fotoapparat.exception.camera.CameraException

object OcrCameraStyleOneFragmentCameraError : (CameraException) -> Unit {
    operator override fun invoke(it: CameraException) {

    }

}
