/*
 * Forwards a failure with its code and message to the process handler, adding a module-error
 * callback.
 */
package com.briretia.paylater.moudle.kyc.ocr

internal suspend fun handleCreditError(activity: VerifyIdentityActivity, e: Throwable, code: String?, message: String?) {
    activity.processHandler.handleError(activity.getViewModel(), e, code, message, onErrorCodeOfModule = VerifyErrorCallback(activity, e))
}
