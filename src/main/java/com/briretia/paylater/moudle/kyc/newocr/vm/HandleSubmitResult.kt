/*
 * Finishes a KYC submission. It hides the loading indicator, then gives the server result,
 * submitted items, flow engine and page data to kycSubmissionResponseHandler.
 */
package com.briretia.paylater.moudle.kyc.newocr.vm

import camera.CameraEffect
import com.briretia.commonbiz.mvi.base.CommonEvent
import com.briretia.paylater.moudle.kyc.task.FlowPageData
import engine.FlowEngine

suspend fun CameraViewModel.handleSubmitResult(
    result: com.briretia.commonbiz.network.CreditApplicationResult,
    items: Any?,
    flowEngine: FlowEngine,
    flowPageData: FlowPageData
) {
    sendCommonEvent(
        CommonEvent.ShowLoading(
            isLoading = false,
        )
    )
    kycSubmissionResponseHandler.handleSubmissionResponse(
        result = result,
        submitQuotaPiContent = items,
        engine = flowEngine,
        flowPageData = flowPageData,
        onDone = {
            sendEffect(
                CameraEffect.SubmitCompleted
            )
        },
    )
}
