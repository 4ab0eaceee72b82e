package com.briretia.paylater.moudle.kyc.ocr

internal suspend fun handleCreditError(activity: VerifyIdentityActivity, e: Throwable, code: String?, message: String?) {
    // The original throwable is captured so the error callback can show it.
    activity.kycResultHandle.handleError(activity.processViewModel, e, code, message, onError = VerifyErrorCallback(activity, e))
}
