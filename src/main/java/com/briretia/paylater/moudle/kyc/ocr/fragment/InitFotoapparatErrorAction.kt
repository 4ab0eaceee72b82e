/*
 * Camera error callback that takes a Fotoapparat CameraException and ignores it.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

import io.fotoapparat.exception.camera.CameraException

object InitFotoapparatErrorAction : (CameraException) -> Unit {
    override fun invoke(it: CameraException) {
    }
}
