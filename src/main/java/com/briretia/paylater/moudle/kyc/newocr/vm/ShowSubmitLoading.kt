/*
 * Shows the loading indicator during submission. handleSubmitResult hides it again.
 */
package com.briretia.paylater.moudle.kyc.newocr.vm

import com.briretia.commonbiz.mvi.base.CommonEvent

fun CameraViewModel.showSubmitLoading() {
    sendCommonEvent(
        CommonEvent.ShowLoading(
            isLoading = true,
        )
    )
}
