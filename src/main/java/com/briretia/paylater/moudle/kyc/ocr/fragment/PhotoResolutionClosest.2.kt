package com.briretia.paylater.moudle.kyc.ocr.fragment

import io.fotoapparat.parameter.Resolution
import kotlin.math.abs

class PhotoResolutionClosest(private val idealPreviewResolution: Int) : (Iterable<Resolution>) -> Resolution? {
    override fun invoke(photoResolutions: Iterable<Resolution>): Resolution? {
        // Nearest b() wins (ideal 720: 480→240, 1080→360); ties keep the first; empty gives null.
        return photoResolutions.minByOrNull { abs(it.b() - idealPreviewResolution) }
    }
}
