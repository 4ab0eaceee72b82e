/*
 * Routes a failed next-step call through the process handler with the KYC view model. Module error
 * codes fall back to handleFailed with the message the handler supplies.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

internal class OcrCameraStyleOneFragmentVerifyNextFailure(private val fragment: OcrCameraStyleOneFragment) {
    suspend operator fun invoke(throwable: Throwable, errorCode: String?, networkMessage: String?, data: Any?) {
        fragment.processHandler.handleError(
            fragment.kycViewModel,
            throwable,
            errorCode,
            networkMessage,
            data,
            onErrorCodeOfModule = { c, m -> fragment.handleFailed(throwable, m) }
        )
    }
}
