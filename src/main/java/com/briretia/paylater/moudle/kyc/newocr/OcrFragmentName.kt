/*
 * Declares six fixed fragment names; their ordinals follow this declaration order.
 */
package com.briretia.paylater.moudle.kyc.newocr

enum class OcrFragmentName {
    OCR_REVIEW_VERIFY,
    OCR_LANDING_PAGE,
    OCR_GALLERY,
    OCR_IQA,
    OCR_CAMERA_STYLE_ONE,
    OCR_CAMERA_STYLE_TWO
}
