package com.briretia.paylater.moudle.kyc.ocr.fragment

import com.briretia.core.bridge.bean.IDType

/** The OCR step's camera page: the Fotoapparat camera of style two, for [IDType] (a retake or not). */
object OcrCameraFragment {
    fun newInstance(idType: IDType, isRetake: Boolean) = OcrCameraStyleTwoFragment.newInstance(idType, isRetake)
}
