/*
 * Routes module error codes to the activity's failure handler with the captured throwable; the
 * code argument is not passed on.
 */
package com.briretia.paylater.moudle.kyc.ocr

internal class VerifyErrorCallback(
    private val activity: VerifyIdentityActivity,
    private val e: Throwable
) : (String?, String?) -> Unit {

    override fun invoke(code: String?, message: String?) {
        activity.handleFailed(e, message)
    }
}
