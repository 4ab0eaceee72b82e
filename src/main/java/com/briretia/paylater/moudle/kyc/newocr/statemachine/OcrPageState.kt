/*
 * Models each OCR page as a singleton state that carries the fragment name it displays, with no
 * fragment for the initial state.
 */
package com.briretia.paylater.moudle.kyc.newocr.statemachine

import com.briretia.paylater.moudle.kyc.newocr.OcrFragmentName
import java.io.Serializable

/**
 * The private constructor keeps the nested objects as the only instances; fragmentName is null
 * only for Initial.
 */
sealed class OcrPageState private constructor(val fragmentName: OcrFragmentName?) : Serializable {
    // 初始状态
    object Initial : OcrPageState(null)

    // Landing Page
    object LandingPage : OcrPageState(OcrFragmentName.OCR_LANDING_PAGE)

    // Camera Page
    object CameraStyleOne : OcrPageState(OcrFragmentName.OCR_CAMERA_STYLE_ONE)
    /**
     * A second camera page state with its own fragment name.
     */
    object CameraStyleTwo : OcrPageState(OcrFragmentName.OCR_CAMERA_STYLE_TWO)

    // IQA
    object Iqa : OcrPageState(OcrFragmentName.OCR_IQA)

    // Review & Verify
    object ReviewVerify : OcrPageState(OcrFragmentName.OCR_REVIEW_VERIFY)
}
