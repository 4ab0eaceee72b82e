package com.briretia.paylater.moudle.kyc.ocr.fragment

import androidx.fragment.app.Fragment
import com.briretia.core.bridge.bean.IDType
import com.briretia.paylater.moudle.kyc.ocr.iqa.OcrCameraWithIqaFragment

/**
 * The OCR step's camera page for [IDType] (a retake or not): the IQA auto-scan camera when the
 * step's module turns the IQA service on ([iqaService]), else the Fotoapparat camera of style two.
 */
object OcrCameraFragment {
    fun newInstance(idType: IDType, isRetake: Boolean, iqaService: Boolean = false): Fragment =
        if (iqaService) OcrCameraWithIqaFragment.newInstance(idType, autoScan = true, isRetake = isRetake)
        else OcrCameraStyleTwoFragment.newInstance(idType, isRetake)
}
