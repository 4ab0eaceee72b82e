/*
 * Reports a failed OCR call. It hides the loading indicator, then sends OcrFailed for an
 * AtomeHttpException and the generic OcrError effect for any other error.
 */
package com.briretia.paylater.moudle.kyc.newocr.vm

import camera.CameraEffect
import com.briretia.commonbiz.R
import com.briretia.commonbiz.mvi.base.CommonEvent
import com.briretia.core.network.exception.AtomeHttpException
import com.briretia.core.utils.ResourceUtils

fun CameraViewModel.handleOcrError(e: Throwable, message: String?) {
    sendCommonEvent(
        CommonEvent.ShowLoading(
            isLoading = false,
        )
    )
    // A null message falls back to the ocr_recoginze_failed string. Non-HTTP errors ignore
    // message.
    if (e is AtomeHttpException) {
        sendEffect(
            CameraEffect.OcrFailed(
                message ?: ResourceUtils.getString(R.string.ocr_recoginze_failed)
            )
        )
    } else {
        sendEffect(
            CameraEffect.OcrError
        )
    }
}
