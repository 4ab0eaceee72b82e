/*
 * Stand-in for the IQA (image quality) ID-card scanner SDK behind OcrCameraService, a device and a
 * vendor engine that are not to be had here. Only the licence step is modelled: a licence is
 * accepted when it is a key the backend issued (non-blank), as the SDK answers "SUCCESS" or
 * "LICENSE_EXPIRE".
 */
package com.briretia.paylater.moudle.kyc.ocr

/** The IQA scanner the OCR camera drives. */
class OcrCameraService {
    /** The licence in use, once one was accepted. */
    var licence: String? = null
        private set

    /** Applies [licence]: "SUCCESS" when accepted, else "LICENSE_EXPIRE". */
    fun applyLicense(licence: String): String {
        if (licence.isBlank()) return "LICENSE_EXPIRE"
        this.licence = licence
        return "SUCCESS"
    }
}
