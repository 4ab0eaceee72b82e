package com.briretia.paylater.moudle.kyc.ocr.fragment

import io.fotoapparat.parameter.Resolution

class PreviewResolutionClosest(
    private val idealPreviewResolution: Int
) : (Iterable<Resolution>) -> Resolution? {
    // Picks the resolution whose area is closest to the ideal one
    override fun invoke(previewResolution: Iterable<Resolution>): Resolution? {
        // Returns null for an empty list and the first of any tie. With ideal 2073600, 1280x720
        // (diff 1152000) beats 2560x1440 (diff 1612800).
        return previewResolution.minByOrNull {
            Math.abs(it.area - idealPreviewResolution)
        }
    }
}
