package com.briretia.paylater.moudle.kyc.ocr.fragment

import io.fotoapparat.parameter.Resolution
import kotlin.math.abs

class PreviewResolutionClosest(private val idealPreviewResolution: Int) :
    (Iterable<Resolution>) -> Resolution? {
    override fun invoke(previewResolutions: Iterable<Resolution>): Resolution? {
        // Nearest b() to the ideal wins, e.g. 720 among 480/720/1080; ties keep the first; empty
        // gives null.
        return previewResolutions.minByOrNull {
            abs(
                it.b() - idealPreviewResolution
            )
        }
    }
}
