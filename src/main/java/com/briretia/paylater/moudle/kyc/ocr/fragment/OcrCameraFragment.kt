package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.fragment.app.Fragment
import com.briretia.core.bridge.bean.IDType
import com.briretia.paylater.moudle.kyc.ocr.iqa.OcrCameraWithIqaFragment

/**
 * The OCR step's camera page for [IDType] (a retake or not): the IQA auto-scan camera when the
 * step's module turns the IQA service on ([iqaService]). Otherwise a step whose flow node names a
 * review web page gets the style-two camera (photos → analysis → that review page, which submits
 * the step); a step without one gets the style-one camera, which submits the photos itself.
 */
object OcrCameraFragment {
    fun newInstance(idType: IDType, isRetake: Boolean, iqaService: Boolean = false, hasReviewPage: Boolean = true): Fragment =
        if (iqaService) OcrCameraWithIqaFragment.newInstance(idType, autoScan = true, isRetake = isRetake)
        else if (hasReviewPage) OcrCameraStyleTwoFragment.newInstance(idType, isRetake)
        else OcrCameraStyleOneFragment.newInstance(idType)
}
