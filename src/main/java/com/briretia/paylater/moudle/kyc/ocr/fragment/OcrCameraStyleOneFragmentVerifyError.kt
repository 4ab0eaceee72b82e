/*
 * Callable error handler that drops the code and the data and passes only the throwable and the
 * network message to handleFailed.
 */
package com.briretia.paylater.moudle.kyc.ocr.fragment

internal class OcrCameraStyleOneFragmentVerifyError(private val fragment: OcrCameraStyleOneFragment) : (Throwable, String?, String?, Any?) -> Unit {
    override fun invoke(throwable: Throwable, code: String?, networkMessage: String?, data: Any?) {
        fragment.handleFailed(throwable, networkMessage)
    }
}
