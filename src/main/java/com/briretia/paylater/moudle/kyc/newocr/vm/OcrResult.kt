/*
 * Hides the loading indicator, then sends the recognised field map as OcrSuccess, tagged with
 * currentOcrType.
 */
package com.briretia.paylater.moudle.kyc.newocr.vm

import camera.CameraEffect
import com.briretia.commonbiz.mvi.base.CommonEvent

fun CameraViewModel.handleOcrResult(map: Map<String, Any?>) {
    sendCommonEvent(
        CommonEvent.ShowLoading(
            isLoading = false,
        )
    )
    val event = CameraEffect.OcrSuccess(map, currentOcrType)
    sendEffect(event)
}
