/*
 * Shows the loading indicator while OCR runs. handleOcrResult and handleOcrError hide it again.
 */
package com.briretia.paylater.moudle.kyc.newocr.vm

import com.briretia.commonbiz.mvi.base.CommonEvent

fun CameraViewModel.showOcrLoading() {
    sendCommonEvent(
        CommonEvent.ShowLoading(
            isLoading = true,
        )
    )
}
